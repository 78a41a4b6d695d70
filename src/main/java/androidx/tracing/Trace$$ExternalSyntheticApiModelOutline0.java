/*
 * Static one-line helpers, each forwarding straight to a single Android or JDK call or constructor
 * and returning its result unchanged, with no checks or state of their own.
 */
package androidx.tracing;

import android.view.SurfaceControl;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;

import java.nio.file.FileSystemException;
import java.util.List;

public final class Trace$$ExternalSyntheticApiModelOutline0 {

  /**
   * Hands the list to the time bar as given, with no copy or check here.
   */
  public static void m(DefaultTimeBar defaultTimeBar, List rects) {
    defaultTimeBar.setSystemGestureExclusionRects(rects);
  }

  public static SurfaceControl.Transaction m() {
    return new SurfaceControl.Transaction();
  }

  public static SurfaceSyncGroup m(String name) {
    return new SurfaceSyncGroup(name);
  }

  public static FileSystemException m_2(String file) {
    return new FileSystemException(file);
  }

  /**
   * Takes no arguments and has an empty body.
   */
  public static void m_3() {}
}
