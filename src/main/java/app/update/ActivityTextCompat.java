/*
 * Static wrappers that build an Android task description from a label and color, and create and
 * build precomputed-text parameters from a text paint.
 */
package app.update;

import android.app.ActivityManager;
import android.text.PrecomputedText;
import android.text.TextPaint;

public abstract class ActivityTextCompat {
  public static ActivityManager.TaskDescription createTaskDescription(int color, String label) {
    // An icon resource of 0 means the description carries no icon.
    return new ActivityManager.TaskDescription(label, 0, color);
  }
  public static PrecomputedText.Params.Builder createTextParamsBuilder(TextPaint paint) {
    return new PrecomputedText.Params.Builder(paint);
  }
  public static void buildTextParams(PrecomputedText.Params.Builder builder) {
    builder.build();
  }
}
