package net.melteza.comp;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs through java.util.logging, so records show on the console where the host runs.
 */
public abstract class AbstractComponent {
  // Levels are numbered as OSGi LogService's: 1 error, 2 warning, 3 info, 4 debug.
  protected void log(int level, String message, Throwable t) {
    Level julLevel = level <= 1 ? Level.SEVERE : level == 2 ? Level.WARNING : level == 3 ? Level.INFO : Level.FINE;
    Logger.getLogger(getClass().getName()).log(julLevel, message, t);
  }
}
