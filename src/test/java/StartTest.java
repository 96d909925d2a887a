import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsLoadingThenTitle() throws Exception {
        Phone phone = Phone.start();
        phone.tick();
        assertEquals(1, phone.game("mode"));
        phone.tickUntil(() -> phone.game("mode") == 2, 100);
        phone.tick(20);
        assertEquals(43, phone.game("currentMusic"));
        assertNotNull(phone.get("TaskScheduler", "image"));
    }
}
