/*
 * Callback for fetching one audio item: a result goes straight to the activity's validateAndStart.
 * Messages are kept as the activity's errorMessage only at severity -3 or -1, and all other
 * severities are dropped.
 */
package com.soltazo.animals;

final class Audioplayer_Activity$16
 implements AudioSource.FetchListener
{
 final Audioplayer_Activity outer;

 final AudioItem item;

 Audioplayer_Activity$16(Audioplayer_Activity ap, AudioItem item)
 {
  this.outer = ap; this.item = item;
 }

 @Override
 public final void onResult(AudioResult result)
 {
  outer.validateAndStart(item, result);
 }

 @Override
 public final void onMessage(String message, int severity)
 {
  if (severity == -3 || severity == -1)
  {
   String str = message;
   outer.errorMessage = str;
  }
 }
}
