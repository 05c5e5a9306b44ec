package unnamed;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The tests share one booted MIDlet; Exit ends it, so it goes last.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ JobsTest.class, RulesTest.class, ExitTest.class })
public class CityTycoonSuite
{
}
