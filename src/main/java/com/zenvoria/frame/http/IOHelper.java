/*
 * Static byte-stream utilities that copy an InputStream into a byte array, a file, another
 * OutputStream or a string, and turn a string back into a stream. Every copy loop reads through a
 * buffer of BUFFER_SIZE bytes. writeToBytes(InputStream) is the core that the File and String
 * variants build on, and HttpHelper uses it to buffer response bodies. Failures are mostly
 * rethrown as BusinessException. Streams handed in by the caller are left open, while streams a
 * method opens itself are closed in its finally block.
 */
package com.zenvoria.frame.http;

import com.zenvoria.frame.exception.BusinessException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * 文件处理类
 * 
 */
public class IOHelper {
    /**
     * This is the chunk size for every read loop in the class, and it also caps a single read in
     * the length-bounded writeToBytes.
     */
    private static final int BUFFER_SIZE = 2048;

    /**
     * InputStream转byte[]
     * 
     * @param in
     * @return
     * @throws BusinessException
     */
    public static byte[] writeToBytes(InputStream in) throws BusinessException {
        byte[] buf = new byte[BUFFER_SIZE];
        ByteArrayOutputStream swapStream = null;
        try {
            int rc = 0;
            swapStream = new ByteArrayOutputStream();
            // The loop reads until end of stream, so all remaining content ends up in memory: a
            // 5000-byte stream takes reads of up to 2048, 2048 and 904 bytes before read returns
            // -1.
            while ((rc = in.read(buf, 0, buf.length)) > 0) {
                swapStream.write(buf, 0, rc);
            }
            // 从缓冲区Buf到对象
            return swapStream.toByteArray();
        } catch (Exception e) {
            // Any failure, including a NullPointerException for a null stream, becomes a
            // BusinessException, and the caller's stream is not closed here.
            throw new BusinessException(e);
        } finally {
            if (swapStream != null) {
                try {
                    swapStream.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * 写入byte[]并返回
     * 
     * @param in
     * @param len
     * @return
     * @throws BusinessException
     */
    public static byte[] writeToBytes(InputStream in, int len)
            throws BusinessException {
        byte[] buf = new byte[BUFFER_SIZE];
        ByteArrayOutputStream swapStream = null;
        try {
            int rc = 0;
            swapStream = new ByteArrayOutputStream();
            do {
                // Reads up to len bytes in total. For len 5000 the reads are 2048, then 2048, then
                // a final request for 904 in the else branch. Each read may return fewer bytes
                // than asked, and len shrinks by the actual count; at end of stream the bytes read
                // so far are returned.
                if (BUFFER_SIZE < len) {// 当前Buf尺寸小于查询范围
                    rc = in.read(buf, 0, buf.length);
                    if (rc == -1) {
                        break;
                    }
                    swapStream.write(buf, 0, rc);
                    len -= rc;
                } else {// 当前Buf尺寸大于或等于查询范围
                    // In this branch len is at most BUFFER_SIZE, so the read cannot overrun buf.
                    // For len 0 it reads 0 bytes and the loop exits, returning an empty array; a
                    // negative len makes read throw, and that is wrapped below.
                    rc = in.read(buf, 0, len);
                    if (rc == -1) {
                        break;
                    }
                    swapStream.write(buf, 0, rc);
                    len -= rc;
                }
            } while (len > 0);
            return swapStream.toByteArray();
        } catch (Exception e) {
            throw new BusinessException(e);
        } finally {
            if (swapStream != null) {
                try {
                    swapStream.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * 从文件转byte[]并返回
     * 
     * @param file
     * @return
     * @throws BusinessException
     */
    public static byte[] writeToBytes(File file) throws BusinessException {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            // The inner call leaves the stream open and already wraps read errors, so only an
            // unopenable file is caught here and the stream is closed in finally.
            return writeToBytes(fileInputStream);
        } catch (FileNotFoundException e) {
            throw new BusinessException(e);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ex) {
                }
            }
        }

    }
    

    /**
     * 将文件流写出到本地文件
     * 
     * @param inputStream
     * @param targetFile
     * @throws BusinessException
     */
    public static void writeToFile(InputStream inputStream, File targetFile)
            throws BusinessException {
        FileOutputStream fileOutputStream = null;
        try {
            // FileOutputStream creates the target or truncates an existing one; a missing parent
            // directory causes FileNotFoundException, which is wrapped below.
            fileOutputStream = new FileOutputStream(targetFile);
            byte[] buf = new byte[BUFFER_SIZE];
            int rc = 0;
            while ((rc = inputStream.read(buf)) > 0) {
                fileOutputStream.write(buf, 0, rc);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new BusinessException(e);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ex) {
                }
            }
        }

    }

    /**
     * 将输入流写出到输出流
     * 
     * @param inputStream
     * @param outputStream
     * @throws BusinessException
     */
    public static void writeToOutputStream(InputStream inputStream,
            OutputStream outputStream) throws BusinessException {
        try {
            byte[] buf = new byte[BUFFER_SIZE];
            int rc = 0;
            while ((rc = inputStream.read(buf)) > 0) {
                // The output stream is neither flushed nor closed, so the caller decides when the
                // copy is complete.
                outputStream.write(buf, 0, rc);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new BusinessException(e);
        }
    }

    /**
     * 将输入流写出到输出流
     * 
     * @param inputStream
     * @param outputStream
     * @throws BusinessException
     */
    public static void writetoOutputStream(InputStream inputStream,
            OutputStream outputStream) throws BusinessException {
        // The copy is the same as in writeToOutputStream; only the case of the t in the name
        // differs.
        try {
            byte[] buf = new byte[BUFFER_SIZE];
            int rc = 0;
            while ((rc = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, rc);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new BusinessException(e);
        }
    }

    public static String writeToString(File in, String charset)
            throws BusinessException {

        // Only a null or exactly empty charset falls back to the platform default; unlike
        // HttpHelper there is no trim, so a whitespace-only charset is used as a name.
        if (charset != null && !"".equals(charset)) {
            try {
                return new String(writeToBytes(in), charset);
            } catch (java.io.UnsupportedEncodingException ude) {
                throw new BusinessException(ude);
            }
        } else {
            return new String(writeToBytes(in));
        }
    }

    public static String writeToString(InputStream in, String charset)
            throws BusinessException {

        if (charset != null && !"".equals(charset)) {
            try {
                // The stream is read to its end but is not closed.
                return new String(writeToBytes(in), charset);
            } catch (java.io.UnsupportedEncodingException ude) {
                throw new BusinessException(ude);
            }
        } else {
            return new String(writeToBytes(in));
        }
    }

    public static String writeToStringByLine(File f, String charset)
            throws BusinessException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            InputStreamReader isr = new InputStreamReader(
                    fis, charset);
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            while ((line = br.readLine()) != null) {
                if (line != null) {
                    System.out.println(line);
                }
            }
            br.close();
            isr.close();
        } catch (Exception e) {
            throw new BusinessException(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                }
            }
        }
        return null;
    }

    public static InputStream writeToInputStream(String in, String charset)
            throws BusinessException {
        ByteArrayInputStream bais = null;
        byte[] rcvBuf = null;
        // A null string gives a null stream rather than an empty one, so callers must check the
        // result.
        if (in == null) {
            bais = null;
        } else {
            try {
                // The stream holds exactly the encoded bytes: "ab" in UTF-8 gives 2 bytes. An
                // unknown charset name is wrapped in BusinessException.
                rcvBuf = in.getBytes(charset);
                bais = new ByteArrayInputStream(rcvBuf);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                throw new BusinessException(e);
            }
        }
        return bais;
    }

}
