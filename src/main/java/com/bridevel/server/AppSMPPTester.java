/*
 * Test SMPP channel that pairs with SMPPServer: it accepts one fixed username and password pair,
 * keeps the callback handed to start, and in submit only logs messages carrying one of two command
 * ids. It never replies through the callback, so each submit just returns 0. main wires it to a
 * server on port 28019.
 */
package com.bridevel.server;

import com.bridevel.message.smpp.SMPPBody;
import com.bridevel.message.smpp.SMPPMsgCallback;
import com.bridevel.message.smpp.SMPPMsgChannel;
import com.bridevel.util.IDGenerator;
import com.bridevel.util.SynMemIDGenerator;

import org.apache.log4j.Logger;

public class AppSMPPTester implements SMPPMsgChannel {
    private static final Logger log = Logger.getLogger(AppTester.class);
    // 通道收到短消息后通过 msgcallback返回 SMS对象
    private SMPPMsgCallback msgcallback = null;

    private IDGenerator idGen = new SynMemIDGenerator();

    @Override
    public AuthStatuses authentication(String username, String pass, String IP) {
     // Username is checked before password, so a bad username reports InvalidUsername even when
     // the password is also wrong.
     if (!username.equals("001"))
      return AuthStatuses.InvalidUsername;
     if (!pass.equals("123"))
      return AuthStatuses.InvalidPassword;
     return AuthStatuses.SUCCESS;
    }
     
    @Override
    public int start(SMPPMsgCallback cb) {
     // Stored callback only gates logging in submit; nothing is sent back through it.
     this.msgcallback = cb;
     return 0;
    }

    @Override
    public int stop() {
     return 0;
    }

    @Override
    public int submit(SMPPBody msg, StringBuffer msgid) {
     log.info("通道正在处理下行的短信。。。。。");

     // Before start runs, the callback is null and submit logs nothing beyond the first line.
     if(this.msgcallback != null){
      if(msg.getHead().getCommmand_id() == 0x00000004
        || msg.getHead().getCommmand_id() == 0x00000021){
       log.info(msg);
      }

     }
     return 0;
    }


    /**
     * 启动accept线程
     * @param ars
     */
    public static void main(String[] ars){
     
     AppSMPPTester test = new AppSMPPTester();
  
     SMPPServer server = SMPPServer.getInstance(28019);
     
     // The server is set as the callback before it starts running, and the channel is registered
     // only after startRun.
     test.start(server);

     //启动SMPPServer服务
     server.startRun();

     //注册服务，客户端鉴权通过
     server.registerChan(test);
    }

}
