/*
 * Enumerates device models, with Unknown as the first constant.
 */
package com.lorletix.ovrmonitormetricsservice.device;

/**
 * The device type.
 */


public enum DeviceType {
    Unknown,
    Quest2,
    QuestPro,
    Quest3,
    Quest3S,
    Device4
}
