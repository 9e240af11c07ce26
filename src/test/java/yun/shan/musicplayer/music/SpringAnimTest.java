/*
 * Checks that a SpringAnim target set with a delay leaves the value unchanged until that delay has
 * passed and is then reached.
 */
package yun.shan.musicplayer.music;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SpringAnimTest {

    @Test
    void delayedTargetWaitsThenSettles() {
        SpringAnim s = new SpringAnim(1.0, 18.0, 100);
        s.setValue(10);
        s.setTargetPosition(50, 0.1);
        // 0.05 s is less than the 0.1 s delay, so the value must still be 10. The next 100 steps
        // (5 s) must bring it within 1e-3 of 50.
        s.update(0.05);
        assertEquals(10, s.getValue());
        assertEquals(50, s.getTargetPosition());
        for (int i = 0; i < 100; i++) s.update(0.05);
        assertEquals(50, s.getValue(), 1e-3);
    }
}
