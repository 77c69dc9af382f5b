/*
 * A Runnable that shows track info for an item from the item alone, by writing Audio436261's
 * fields and opening dialog 2. It calls showDialog, so it belongs on the activity's UI thread.
 */
package com.fenvavio.songmoiradellatorrenew;

final class Audio436261_PlainTrackInfo implements Runnable
{
  /**
   * The activity whose fields and dialogs this writes.
   */
  final Audio436261 parent;
  /**
   * Supplies the title and description.
   */
  final AudioItem item;

  Audio436261_PlainTrackInfo(Audio436261 parent, AudioItem audioItem)
  {
    this.parent = parent;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    // The no-info path: title and description come from the item and every other field is blank.
    // Blinking stops, leaving the time shown, before the fields are set.
    this.parent.removeDialog(3);
    Audio436261.clearTrackInfo(this.parent);
    Audio436261.stopTimeBlink(this.parent);
    this.parent.trackInfoTitle = this.item.title;
    this.parent.trackInfoArtist = "";
    this.parent.trackInfoAlbum = "";
    this.parent.trackInfoYear = "";
    this.parent.trackInfoShoutcast = "";
    this.parent.trackInfoDescription = this.item.description;
    Audio436261.resetTrackInfoScroll(this.parent);
    // Set before showDialog(2), so the flag is already true while the dialog is being shown.
    this.parent.showingTrackInfo = true;
    this.parent.showDialog(2);
  }
}
