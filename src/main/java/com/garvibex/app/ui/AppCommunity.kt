package com.garvibex.app.ui

/** 用户交流群号。 */
const val QQ_GROUP = "123456789"

/** 意见反馈页地址。 */
const val FEEDBACK_URL = "https://survey.example/feedback/"
