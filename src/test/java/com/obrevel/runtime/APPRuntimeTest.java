/*
 * Checks APPRuntime.calc, which takes sex, date, time and a true-solar-time flag and returns a
 * chart as JSON, or the empty string for input it refuses. The helper parses that JSON into a
 * PaipanModel and fails unless the model is valid. The tests then read pillars, gods, hidden
 * stems, states and luck periods from the model.
 */
package com.obrevel.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.obrevel.model.PaipanModel;

import org.junit.Test;

public class APPRuntimeTest {

    private static PaipanModel calc(int sex, int year, int month, int day, int hour, int minute, boolean timeDiff) {
        // Seconds are always 0 here. An empty or invalid chart fails at the assertFalse below, not
        // later.
        PaipanModel model = PaipanModel.from_json_string(APPRuntime.calc(sex, year, month, day, hour, minute, 0, timeDiff));
        assertFalse(model.invalid());
        return model;
    }

    @Test
    public void chartsPillarsGodsHiddenStemsStatesAndLuck() {
        PaipanModel model = calc(1, 1990, 5, 17, 10, 30, false);
        StringBuilder pillars = new StringBuilder();
        for (PaipanModel.FrameData frame : model.mingpan) {
            assertFalse(frame.invalid());
            pillars.append(frame.tiangan).append(frame.dizhi).append(' ');
        }
        // The pillars of 1990-05-17 10:30 are year, month, day and hour in order: 庚午 辛巳 壬午 乙巳.
        assertEquals("庚午 辛巳 壬午 乙巳 ", pillars.toString());

        PaipanModel.FrameData year = model.mingpan[0];
        assertEquals("偏印", year.ganshen);
        assertEquals("正财", year.zhishen);
        assertArrayEquals(new String[] {"丁", "己"}, year.canggan);
        // cangshen has three slots, and the third stays "" because this branch has only two hidden
        // stems.
        assertArrayEquals(new String[] {"正财", "正官", ""}, year.cangshen);
        assertEquals("胎", year.state);
        assertEquals("路旁土", year.nayin);
        assertEquals("日主", model.mingpan[2].ganshen);
        assertEquals("绝", model.mingpan[1].state);
        assertEquals("路旁土", model.nayin);

        // a man born in a yang year goes forward from the month pillar
        assertEquals("壬午", model.dayun[0].tiangan + model.dayun[0].dizhi);
        // liunian[k][d] is year k of luck period d, counting year and age up from the period's
        // start. If period 0 starts in year Y, liunian[3][0].year is Y+3.
        assertEquals(10, model.dayun.length);
        for (int d = 0; d < 10; d++) {
            assertFalse(model.dayun[d].invalid());
            for (int k = 0; k < 10; k++) {
                assertEquals(model.dayun[d].year + k, model.liunian[k][d].year);
                assertEquals(model.dayun[d].age + k, model.liunian[k][d].age);
            }
        }
        // a woman goes back
        PaipanModel woman = calc(0, 1990, 5, 17, 10, 30, false);
        // 庚辰 is the pillar before the month pillar 辛巳, just as the man's 壬午 is the pillar after
        // it.
        assertEquals("庚辰", woman.dayun[0].tiangan + woman.dayun[0].dizhi);
    }

    @Test
    public void trueSolarTimeMovesTheHour() {
        // early November the sun runs about 16 minutes ahead of the clock
        assertEquals("午", calc(1, 1990, 11, 3, 12, 50, false).mingpan[3].dizhi);
        // Those minutes move 12:50 to about 13:06, past the 13:00 start of 未, so the hour branch
        // changes from 午.
        assertEquals("未", calc(1, 1990, 11, 3, 12, 50, true).mingpan[3].dizhi);
    }

    @Test
    public void refusesInputItCannotChart() {
        // Refused here: sex 2, February 30, year 2051, hour 24 and hour -1.
        assertEquals("", APPRuntime.calc(2, 1990, 5, 17, 10, 30, 0, false));
        assertEquals("", APPRuntime.calc(1, 1990, 2, 30, 10, 30, 0, false));
        assertEquals("", APPRuntime.calc(1, 2051, 1, 1, 10, 30, 0, false));
        assertEquals("", APPRuntime.calc(1, 1990, 5, 17, 24, 0, 0, false));
        assertEquals("", APPRuntime.calc(1, 1990, 5, 17, -1, 0, 0, false));
    }
}
