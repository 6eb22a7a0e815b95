/*
 * Sets up Log4j 2 programmatically for command-line tools, replacing whatever configuration is
 * active.
 */
package rallemex.common.utils;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

public abstract class CdLog4jUtils {

  /**
   * Console logging for command-line tools: the server's loggers ("olap.*") from DEBUG, the others
   * from INFO, to the current standard output.
   */
  public static void configure() {
    ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
    // With follow set, the appender writes to whatever System.out is at the time of writing, so a
    // later System.setOut is honoured.
    builder.add(builder.newAppender("console", "Console")
        .addAttribute("target", ConsoleAppender.Target.SYSTEM_OUT)
        .addAttribute("follow", true)
        .add(builder.newLayout("PatternLayout").addAttribute("pattern", "%d{HH:mm:ss.SSS} %-5level [%c] %msg%n")));
    // The "olap" logger has no appender of its own; its events reach the console through
    // additivity to the root logger.
    builder.add(builder.newLogger("olap", Level.DEBUG));
    builder.add(builder.newRootLogger(Level.INFO).add(builder.newAppenderRef("console")));
    // Reconfiguring swaps the active configuration; loggers already obtained pick up the new
    // levels.
    Configurator.reconfigure(builder.build());
  }
}
