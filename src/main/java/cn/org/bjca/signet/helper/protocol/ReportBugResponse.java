package cn.org.bjca.signet.helper.protocol;

/**
 * Answer of m/reportbug.
 */
public class ReportBugResponse extends MSSPResponseBase {
}
