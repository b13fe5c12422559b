package com.garvibex.app

/** 车辆 OTA 信息；吉利车端未开放，接口恒为 null。 */
class VehicleOtaInfo
