/*
 * Supplies the current time, a timestamp and today's date.
 */
package kd.bos.service;

import java.util.Date;

public interface ITimeService {
    Date now();

    long getTimeStamp();

    Date today();
}
