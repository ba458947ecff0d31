package cn.org.bjca.signet.helper.bean;

/**
 * Shape a scanned active-code QR must parse into.
 */
public class ActiveCodeImageBean {
}
