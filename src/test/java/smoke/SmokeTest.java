package smoke;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.junit.Assert.*;
@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
  @Test public void appName() {
    assertEquals("Global Stock and Rewards", RuntimeEnvironment.getApplication().getString(com.alvavan.globalstockandrewards.R.string.app_name));
  }
}
