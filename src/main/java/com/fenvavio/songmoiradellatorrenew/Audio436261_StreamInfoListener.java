/*
 * Ties one AudioItem to a stream-metadata request for Audio436261. Metadata goes to
 * Audio436261.loadTrackInfo with that item, and the url argument is not passed on.
 */
package com.fenvavio.songmoiradellatorrenew;

final class Audio436261_StreamInfoListener implements StreamMetadataListener
{
  /**
   * Receives the metadata and the failing URI.
   */
  final Audio436261 parent;
  final AudioItem item;

  Audio436261_StreamInfoListener(Audio436261 parent, AudioItem audioItem)
  {
    this.parent = parent;
    this.item = audioItem;
  }

  @Override
  public final void onReceivedStreamMetadata(String url, StreamMetadata metadata)
  {
    Audio436261.loadTrackInfo(this.parent, this.item, metadata);
  }

  @Override
  public final void onError(String url, int responseCode)
  {
    // Only BAD_HTML and NOT_HTTP store the URI on the parent as lastBadHtml; any other error is
    // dropped.
    if (LiveStreamInfoTask.BAD_HTML == responseCode || LiveStreamInfoTask.NOT_HTTP == responseCode)
    {
      // Each qualifying error overwrites the previous one, so only the latest URI is kept.
      this.parent.lastBadHtml = url;
      return;
    }
  }
}
