/*
 * Ties one AudioItem to a stream-metadata request for Audio436260. Metadata goes to
 * Audio436260.showTrackInfo with that item, and the url argument is not passed on.
 */
package com.fenvavio.songmoiradellatorrenew;

final class Audio436260_StreamInfoListener implements StreamMetadataListener
{
  /**
   * Receives the metadata and the failing URI.
   */
  final Audio436260 parent;
  final AudioItem item;

  Audio436260_StreamInfoListener(Audio436260 parent, AudioItem audioItem)
  {
    this.parent = parent;
    this.item = audioItem;
  }

  @Override
  public final void onReceivedStreamMetadata(String url, StreamMetadata metadata)
  {
    Audio436260.showTrackInfo(this.parent, this.item, metadata);
  }

  @Override
  public final void onError(String url, int responseCode)
  {
    // Only BAD_HTML and NOT_HTTP store the URI on the parent as lastBad7Html; any other error is
    // dropped.
    if (LiveStreamInfoTask.BAD_HTML == responseCode || LiveStreamInfoTask.NOT_HTTP == responseCode)
    {
      // Each qualifying error overwrites the previous one, so only the latest URI is kept.
      this.parent.lastBad7Html = url;
      return;
    }
  }
}
