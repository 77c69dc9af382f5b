package com.fenvavio.songmoiradellatorrenew;

final class Audio436261_StreamInfoListener implements StreamMetadataListener
{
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
    // Only codes -3 and -1 store the URI on the parent as lastBadHtml; any other error is
    // dropped.
    if (-3 == responseCode || -1 == responseCode)
    {
      this.parent.lastBadHtml = url;
      return;
    }
  }
}
