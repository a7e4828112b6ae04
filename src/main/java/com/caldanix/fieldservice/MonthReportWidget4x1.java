/*
 * Month report widget provider that takes all of its behaviour from MonthReportWidgetBase.
 */
package com.caldanix.fieldservice;

public class MonthReportWidget4x1 extends MonthReportWidgetBase {
}
