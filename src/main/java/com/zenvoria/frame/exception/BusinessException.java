/*
 * Checked exception that carries an error number and up to four per-language messages beside the
 * standard message. Messages that wrap database errors in the form "ORA-...: code::text ORA-..."
 * are parsed: the Throwable constructor pulls the code into errorNo, and getMessage keeps only the
 * text. The static factories build an instance and then set errorNo, replacing whatever the
 * constructor derived.
 */
package com.zenvoria.frame.exception;

/**
 * 业务异常
 */
public class BusinessException extends Exception {
private static final long serialVersionUID = 1L;

/**
 * May come from parsing the cause's message, from a wrapped BusinessException, or from setErrorNo.
 */
public String             errorNo   = null;
/**
 * Per-language messages, chosen by getMessage(lang) with the keys "1" to "4".
 */
public String             message1   = null;
public String             message2   = null;
public String             message3   = null;
public String             message4   = null;

public BusinessException() {
}

/**
 * @param message - the detail message. The detail message is saved for later retrieval by the Throwable.getMessage() method.
 */
public BusinessException(String message) {
    super(message);
}

/**
 * @param message - the detail message. The detail message is saved for later retrieval by the Throwable.getMessage() method.
 * @param cause - the cause (which is saved for later retrieval by the Throwable.getCause() method). (A null value is permitted, and indicates that the
 *            cause is nonexistent or unknown.)
 */
public BusinessException(String message, Throwable cause) {
    super(message, cause);

    // A wrapped BusinessException passes its errorNo up the chain.
    if (cause instanceof BusinessException) {
        this.errorNo = ((BusinessException) cause).errorNo;
    }
}

/**
 * @param cause - the cause (which is saved for later retrieval by the Throwable.getCause() method).
 */
public BusinessException(Throwable cause) {
    super(cause);

    // cause must be non-null because its message is read directly. A null message is treated as
    // empty.
    String m = cause.getMessage();
    if (m == null) {
        m = "";
    }

    // Example: the message "ORA-1: ORA-E7::Bad input ORA-2: at x" is cut after its first colon to
    // "ORA-E7::Bad input ORA-2: at x". That starts with ORA and holds "::", so errorNo becomes
    // "ORA-E7". A blank part before "::" leaves errorNo null.
    if (m.indexOf("ORA-") >= 0 && m.indexOf(":") >= 0) {
        if (m.indexOf("ORA-") >= 0 && m.indexOf(":") >= 0) {
            m = m.substring(m.indexOf("ORA-"));
            m = m.substring(m.indexOf(":") + 1).trim();
            if (m.indexOf("ORA") == 0 && m.indexOf("::") >= 0) {
                String s = m.substring(0, m.indexOf("::"));
                if (s != null && !"".equals(s.trim())) {
                    this.errorNo = s;
                }
            }
        }
    }

    // Runs after parsing, so a wrapped BusinessException's errorNo wins, even when it is null.
    if (cause instanceof BusinessException) {
        this.errorNo = ((BusinessException) cause).errorNo;
    }
}

@Override
public String getMessage() {
    String m = super.getMessage();
    if (m == null) {
        m = "";
    }

    // The same example returns "Bad input ": the text after "::" is cut at the next "ORA-". A
    // message without both "ORA-" and a colon is returned unchanged, and a null message becomes
    // empty.
    if (m.indexOf("ORA-") >= 0 && m.indexOf(":") >= 0) {
        if (m.indexOf("ORA-") >= 0 && m.indexOf(":") >= 0) {
            m = m.substring(m.indexOf("ORA-"));
            m = m.substring(m.indexOf(":") + 1).trim();
            if (m.indexOf("ORA") == 0 && m.indexOf("::") >= 0) {
                m = m.substring(m.indexOf("::") + 2);
                if (m.indexOf("ORA-") >= 0) {
                    m = m.substring(0, m.indexOf("ORA-"));
                }
            }
        }
    }
    return m;
}

public String getMessage(String lang) {
    String m = "";
    // An unknown or null lang, or a blank message for that lang, falls back to the standard
    // message, parsed the same way as in getMessage().
    if ("1".equals(lang)) {
        m = this.message1;
    } else if ("2".equals(lang)) {
        m = this.message2;
    } else if ("3".equals(lang)) {
        m = this.message3;
    } else if ("4".equals(lang)) {
        m = this.message4;
    }
    if (m == null || "".equals(m.trim())) {
        m = super.getMessage();
        if (m == null) {
            m = "";
        }

        if (m.indexOf("ORA-") >= 0 && m.indexOf(":") >= 0) {
            if (m.indexOf("ORA-") >= 0 && m.indexOf(":") >= 0) {
                m = m.substring(m.indexOf("ORA-"));
                m = m.substring(m.indexOf(":") + 1).trim();
                if (m.indexOf("ORA") == 0 && m.indexOf("::") >= 0) {
                    m = m.substring(m.indexOf("::") + 2);
                    if (m.indexOf("ORA-") >= 0) {
                        m = m.substring(0, m.indexOf("ORA-"));
                    }
                }
            }
        }

        if (this.errorNo != null && !"".equals(this.errorNo)) {
        }
    }

    return m;
}

/**
 * @param errorNo
 *            the errorNo to set
 */
public void setErrorNo(String errorNo) {
    this.errorNo = errorNo;
}

public static BusinessException getBusinessException(String errorNo, String message) {
    BusinessException e = new BusinessException(message);
    e.setErrorNo(errorNo);
    return e;
}

public static BusinessException getBusinessExceptionI18n(String message, String message1, String message2, String message3, String message4) {
    BusinessException e = new BusinessException(message);
    e.message1 = message1;
    e.message2 = message2;
    e.message3 = message3;
    e.message4 = message4;
    return e;
}

/**
 * setErrorNo runs after the constructor, so errorno replaces any code parsed from the cause or
 * copied from a wrapped BusinessException.
 */
public static BusinessException getBusinessException(String errorno, Throwable cause) {
    BusinessException e = new BusinessException(cause);
    e.setErrorNo(errorno);
    return e;
}

public static BusinessException getBusinessException(String errorno, String message, Throwable cause) {
    // Here too the explicit errorno overrides the one copied from a BusinessException cause.
    BusinessException e = new BusinessException(message, cause);
    e.setErrorNo(errorno);
    return e;
}
}
