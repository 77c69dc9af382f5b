/*
 * A Runnable for Audio436260's failure path: it closes dialog 3 and shows a long toast saying the
 * track info could not be fetched.
 */
package com.fenvavio.songmoiradellatorrenew;

import android.widget.Toast;

final class Audio436260_TrackInfoFailure implements Runnable
{
  /**
   * Owns dialog 3 and provides the context for the toast.
   */
  final Audio436260 parent;

  Audio436260_TrackInfoFailure(Audio436260 parent)
  {
    this.parent = parent;
  }

  @Override
  public final void run()
  {
    this.parent.removeDialog(3);
    // Dialog 3 is removed before the toast appears.
    Toast.makeText(this.parent, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
