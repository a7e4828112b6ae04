package com.caldanix.fieldservice;

/**
 * Implementation of App Widget functionality.
 */
public class MonthReportWidget extends MonthReportWidgetBase {
}
