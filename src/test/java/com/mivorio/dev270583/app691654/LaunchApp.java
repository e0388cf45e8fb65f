/*
 * Starts the activity the launcher intent resolves to and lays its window out at a fixed 720 by
 * 1280 pixels. It then renders the window into a bitmap, saves it as a PNG under target, and
 * prints the text of every visible text view. Native graphics mode makes drawing produce real
 * pixels.
 */
package com.mivorio.dev270583.app691654;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {
  @Test public void launch() throws Exception {
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
    ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
    Class<? extends Activity> c = Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
    Activity a = Robolectric.buildActivity(c, main).setup().visible().get();
    View root = a.getWindow().getDecorView();
    // At xhdpi one dp is 2 px, so the 360 by 640 dp screen from the qualifiers is 720 by 1280 px.
    root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 720, 1280);
    Bitmap b = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(b));
    // PNG is lossless, so the quality of 100 is ignored; the target folder must exist, or opening
    // the stream throws.
    try (FileOutputStream o = new FileOutputStream("target/screen.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    print(root);
    System.out.println("screenshot: " + new java.io.File("target/screen.png").getAbsolutePath());
  }
  static void print(View v) {
    // isShown skips text views hidden themselves or through an ancestor; the recursion visits
    // children depth-first.
    if (v instanceof TextView && v.isShown()) System.out.println("text: " + ((TextView) v).getText());
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
  }
}
