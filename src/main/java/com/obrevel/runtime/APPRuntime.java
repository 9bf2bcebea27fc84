package com.obrevel.runtime;

import android.content.Context;
import android.content.SharedPreferences;

import com.nlf.calendar.EightChar;
import com.nlf.calendar.JieQi;
import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;
import com.nlf.calendar.eightchar.DaYun;
import com.nlf.calendar.eightchar.LiuNian;
import com.nlf.calendar.eightchar.Yun;
import com.nlf.calendar.util.LunarUtil;
import com.obrevel.model.PaipanModel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;

public class APPRuntime {

    private static Context appContext = null;
    private static String udid = null;

    /** JSON of the chart from the latest successful calc, read by APPBZScript.analyse. */
    static volatile String latestChart = null;

    public static int initialize(Object context) {
        appContext = ((Context)context).getApplicationContext();
        return 0;
    }

    /**
     * Made on first use and kept in the app's preferences, so it stays the same for the install.
     */
    public static synchronized String get_udid() {
        if (udid == null && appContext != null) {
            SharedPreferences prefs = appContext.getSharedPreferences("app_runtime", Context.MODE_PRIVATE);
            udid = prefs.getString("udid", null);
            if (udid == null) {
                udid = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("udid", udid).commit();
            }
        }
        return udid;
    }

    public static native String get_file_md5(String path);

    /**
     * CRC32 of the file's bytes, or 0 when it cannot be read.
     */
    public static long get_file_crc32(String path) {
        CRC32 crc = new CRC32();
        try (InputStream input = new FileInputStream(path)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) > 0) {
                crc.update(buffer, 0, count);
            }
        } catch (IOException | NullPointerException e) {
            return 0;
        }
        return crc.getValue();
    }

    /**
     * Charts sex (1 male, 0 female) and a birth date and time, and answers the chart as
     * PaipanModel JSON, or "" for input it cannot chart. With isUseTimeDiff the clock time is first
     * moved to true solar time on the 120°E meridian by the equation of time.
     */
    public static String calc(
            int sex,
            int year,
            int month,
            int day,
            int hour,
            int minute,
            int second,
            boolean isUseTimeDiff
    ) {
        PaipanModel.BaseData input = new PaipanModel.BaseData();
        input._sex = sex;
        input._year = year;
        input._month = month;
        input._day = day;
        if (input.invalid() || hour < 0 || hour > 23 || minute < 0 || minute > 59 || second < 0 || second > 59) {
            return "";
        }
        try {
            LocalDateTime time = LocalDateTime.of(year, month, day, hour, minute, second);
            if (isUseTimeDiff) {
                time = time.plusSeconds(Math.round(equationOfTime(time.getDayOfYear()) * 60));
            }
            Solar solar = Solar.fromYmdHms(time.getYear(), time.getMonthValue(), time.getDayOfMonth(),
                    time.getHour(), time.getMinute(), time.getSecond());
            String json = chart(solar, sex).to_json_string();
            latestChart = json;
            return json;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return "";
        }
    }

    /** Equation of time in minutes for a day of the year (true minus mean solar time). */
    static double equationOfTime(int dayOfYear) {
        double b = 2 * Math.PI * (dayOfYear - 81) / 365.0;
        return 9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b);
    }

    private static PaipanModel chart(Solar solar, int sex) {
        Lunar lunar = solar.getLunar();
        EightChar bazi = lunar.getEightChar();
        String dayGan = bazi.getDayGan();

        PaipanModel model = new PaipanModel();
        model.mingpan = new PaipanModel.FrameData[] {
                frame(dayGan, bazi.getYearGan(), bazi.getYearZhi()),
                frame(dayGan, bazi.getMonthGan(), bazi.getMonthZhi()),
                frame(dayGan, bazi.getDayGan(), bazi.getDayZhi()),
                frame(dayGan, bazi.getTimeGan(), bazi.getTimeZhi()),
        };
        model.mingpan[2].ganshen = bazi.getDayShiShenGan();

        Yun yun = bazi.getYun(sex);
        // Index 0 is the span before luck starts; the ten luck pillars follow it.
        DaYun[] daYun = yun.getDaYun(11);
        model.dayun = new PaipanModel.FrameData[10];
        model.liunian = new PaipanModel.FrameData[10][10];
        for (int d = 0; d < 10; d++) {
            DaYun pillar = daYun[d + 1];
            String ganZhi = pillar.getGanZhi();
            model.dayun[d] = frame(dayGan, ganZhi.substring(0, 1), ganZhi.substring(1));
            model.dayun[d].year = pillar.getStartYear();
            model.dayun[d].age = pillar.getStartAge();
            LiuNian[] years = pillar.getLiuNian();
            for (int k = 0; k < 10; k++) {
                String yearGanZhi = years[k].getGanZhi();
                model.liunian[k][d] = frame(dayGan, yearGanZhi.substring(0, 1), yearGanZhi.substring(1));
                model.liunian[k][d].year = years[k].getYear();
                model.liunian[k][d].age = years[k].getAge();
            }
        }

        model.yangli = solar.toYmdHms();
        model.yinli = lunar.toString() + " " + lunar.getTimeZhi() + "时";
        model.qiyun = "出生后" + yun.getStartYear() + "年" + yun.getStartMonth() + "个月" + yun.getStartDay() + "天";
        model.jiaoyun = yun.getStartSolar().toYmd();
        model.kongwang = bazi.getDayXunKong();
        model.taiyuan = bazi.getTaiYuan();
        model.minggong = bazi.getMingGong();
        model.nayin = bazi.getYearNaYin();
        model.prev_jieqi = jieqi("上一节气", lunar.getPrevJieQi(false));
        model.next_jieqi = jieqi("下一节气", lunar.getNextJieQi(false));
        return model;
    }

    private static String jieqi(String label, JieQi jieqi) {
        return label + ": " + jieqi.getName() + " " + jieqi.getSolar().toYmdHms();
    }

    /** A pillar's stem and branch with their ten gods, hidden stems, state and nayin. */
    private static PaipanModel.FrameData frame(String dayGan, String gan, String zhi) {
        PaipanModel.FrameData frame = new PaipanModel.FrameData();
        frame.tiangan = gan;
        frame.dizhi = zhi;
        frame.ganshen = LunarUtil.SHI_SHEN_GAN.get(dayGan + gan);
        List<String> hidden = LunarUtil.ZHI_HIDE_GAN.get(zhi);
        frame.canggan = hidden.toArray(new String[0]);
        frame.cangshen = new String[] {"", "", ""};
        for (int i = 0; i < hidden.size(); i++) {
            frame.cangshen[i] = LunarUtil.SHI_SHEN_GAN.get(dayGan + hidden.get(i));
        }
        frame.zhishen = frame.cangshen[0];
        frame.state = state(dayGan, zhi);
        frame.nayin = LunarUtil.NAYIN.get(gan + zhi);
        return frame;
    }

    /**
     * The day stem's twelve-stage state at a branch: yang stems go forward, yin stems back. GAN
     * and ZHI start with an empty entry, hence the - 1.
     */
    private static String state(String dayGan, String zhi) {
        int ganIndex = Arrays.asList(LunarUtil.GAN).indexOf(dayGan) - 1;
        int zhiIndex = Arrays.asList(LunarUtil.ZHI).indexOf(zhi) - 1;
        int index = LunarUtil.CHANG_SHENG_OFFSET.get(dayGan) + (ganIndex % 2 == 0 ? zhiIndex : -zhiIndex);
        return LunarUtil.CHANG_SHENG[((index % 12) + 12) % 12];
    }
}
