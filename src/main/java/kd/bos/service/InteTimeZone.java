package kd.bos.service;

/**
 * A time zone as the platform's international settings name it.
 */
public class InteTimeZone {
}
