/*
 * Stand-in for SWT Designer's image helper com.swtdesigner.SWTResourceManager, which no registry
 * serves. It holds only the two members that MainWindow and AboutDialog call, written from those
 * callers.
 */
package com.swtdesigner;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {
  /** Each image loaded so far, by its key, so that the next call with that key gets it again. */
  private static Map<String, Image> images = new HashMap<String, Image>();

  /**
   * Loads the class-path resource at path, relative to clazz as Class.getResourceAsStream takes it.
   */
  public static Image getImage(Class<?> clazz, String path) {
    return images.computeIfAbsent(clazz.getName() + ":" + path, key -> {
      try (InputStream in = clazz.getResourceAsStream(path)) {
        return new Image(Display.getDefault(), in);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    });
  }

  /** Loads the image file at path. */
  public static Image getImage(String path) {
    return images.computeIfAbsent(path, key -> new Image(Display.getDefault(), path));
  }
}
