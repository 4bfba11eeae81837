/*
 * Opens an FTP connection in passive, binary mode, logs in and changes to the given directory,
 * returning the ready client for the caller to use and later disconnect. A negative reply or
 * missing directory disconnects and throws BaseException with code 101; an IOException disconnects
 * and returns null.
 */
package com.ixremex.util;

import com.ixremex.common.exception.BaseException;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * FTPClient 工具类
 */

public class FTPClientUtils {

    public static FTPClient createFtpClient(String ip,int port,String userName,String passwd,String controlEncoding,int timeout,String dir) throws BaseException {
        FTPClient ftp = new FTPClient();
        try {
            ftp.enterLocalPassiveMode();
            ftp.setControlEncoding(controlEncoding);
            ftp.setConnectTimeout(timeout);
            ftp.connect(ip, port);
            ftp.login(userName, passwd);
            ftp.setFileType(FTPClient.BINARY_FILE_TYPE);

            // getReplyCode reports the reply to the last command sent, here the file-type change.
            int reply = ftp.getReplyCode();
            if (!FTPReply.isPositiveCompletion(reply)) {
                ftp.disconnect();
                throw new BaseException(101,"无法连接FTP服务器,IP="+ip+",ReplyCode="+reply);
            }

            if (!ftp.changeWorkingDirectory(dir)) {
                ftp.disconnect();
                throw new BaseException(101,"FTP目录不存在,IP="+ip+",dir="+dir);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (ftp.isConnected()) {
                try {
                    ftp.disconnect();
                } catch (IOException ignored) {
                }
            }
            return null;
        }
        return ftp;
    }
}
