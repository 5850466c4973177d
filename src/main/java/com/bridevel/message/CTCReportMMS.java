/*
 * MMS status report: CTCReport's fields under type 10.
 */
package com.bridevel.message;

/**
 * 彩信状态报告
 */
public class CTCReportMMS extends CTCReport
{
	public CTCReportMMS()
	{
		super(10);
	}
}
