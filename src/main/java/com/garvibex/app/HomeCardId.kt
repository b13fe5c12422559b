/*
 * Lists the home-screen cards, each with a display title and a subtitle that sums up what the card
 * shows.
 */
package com.garvibex.app

enum class HomeCardId(val title: String, val subtitle: String) {
    AC("空调", "设定温度与开关"),
    TIRE_TRIP("胎压 · 行程", "四轮胎压与近 7 天里程"),
    CHARGE_CYCLE("充电里程", "上次充电后真实行驶了多少公里"),
    COMPOSITION("周能耗分布", "上周行车 / 空调 / 其他占比"),
    RANK("近 6 周能耗", "百公里能耗趋势与全国排行"),
    HEALTH("车辆健康", "电池温度电压电流与耗电监测"),
    OWNERSHIP("相伴", "提车天数、累计公里与累计用电"),
    LOCATION("车辆位置与目的地", "看车停在哪，也能发目的地、拍车位"),
    INSURANCE("保险续费", "到期倒计时与续保提醒"),
    MAINTENANCE("保养提醒", "还剩多少天 / 多少公里该保养"),
}
