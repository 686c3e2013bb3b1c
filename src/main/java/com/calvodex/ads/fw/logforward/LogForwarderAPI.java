/*
 * Queues JSON log messages, each paired with a list of profile names, and sends them on one
 * background thread to the forwarder configured for each profile. The first getInstance call
 * creates the single instance and submits it to a one-thread executor, so run starts at that
 * point. The sendMessage overloads put a MessageObject on the shared queue, and run takes messages
 * off it in FIFO order. Each message goes to every listed profile whose config exists and has
 * IS_ENABLED true, with the handler's timezone added to that config first.
 */
package com.calvodex.ads.fw.logforward;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LogForwarderAPI implements Runnable {

    private static Logger logger = Logger.getLogger("ADSLogger");        //No I18N
    /**
     * With only one thread, messages are sent one at a time in queue order.
     */
    private final static ExecutorService THREADEXECUTOR = Executors.newFixedThreadPool(1);

    private static LogForwarderAPI instance = null;

    /**
     * Has no capacity bound, so put waits only if the thread is interrupted, never for space.
     */
    private LinkedBlockingQueue<MessageObject> messageQueue = new LinkedBlockingQueue();

    /**
     * Synchronized so that two first callers cannot create two instances, which would start two
     * consumer loops.
     */
    public synchronized static LogForwarderAPI getInstance() {
        if (instance == null) {
            instance = new LogForwarderAPI();
            THREADEXECUTOR.execute(instance);
        }
        return instance;
    }

    /**
     * shutdownNow lets no new tasks in and interrupts the running loop, which then returns.
     */
    public static void ExecutorServiceShutdown() {
        THREADEXECUTOR.shutdownNow();
    }

    /**
     * An interrupted put is logged and the message is dropped, and the thread's interrupt flag is
     * not set again.
     */
    public void sendMessage(JSONObject msg, List profiles) {
        try {
            MessageObject obj = new MessageObject(msg, profiles);
            this.messageQueue.put(obj);
        } catch (InterruptedException e) {
            logger.log(Level.INFO, "LogForwarderAPI.sendMessage", e);        //No I18N
        }
    }

    public void sendMessage(JSONObject msg) {
        try {
            // The default profiles are read from LogForwardHandler at enqueue time, not when the
            // message is sent.
            MessageObject obj = new MessageObject(msg, LogForwardHandler.getInstance().getDefaultProfiles());
            this.messageQueue.put(obj);
        } catch (InterruptedException e) {
            logger.log(Level.INFO, "LogForwarderAPI.sendMessage", e);        //No I18N
        }
    }

    /**
     * The time travels with the message, and run hands it to the forwarder.
     */
    public void sendMessage(JSONObject msg, Long time) {
        try {
            MessageObject obj = new MessageObject(msg, LogForwardHandler.getInstance().getDefaultProfiles(), time);
            this.messageQueue.put(obj);
        } catch (InterruptedException e) {
            logger.log(Level.INFO, "LogForwarderAPI.sendMessage", e);        //No I18N
        }
    }

    @Override
    public void run() {
        MessageObject obj = null;
        while (!Thread.currentThread().isInterrupted()) {
            // Polls every 300 ms while empty instead of blocking in take. An interrupt is logged
            // and ends the loop.
            if (this.messageQueue.isEmpty()) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    logger.log(Level.INFO, "LogForwarderAPI.run", e);        //No I18N
                    Thread.currentThread().interrupt();
                }

            } else {
                try {
                    obj = this.messageQueue.take();

                    for (String profile : obj.getProfiles()) {
                        JSONObject config = LogForwardHandler.getInstance().getLogForwarderConfig(profile);
                        if (config != null && config.getBoolean("IS_ENABLED")) {
                            // SyslogForwarder casts this TIMEZONE value to TimeZone, so it has to
                            // stay an object and not a string.
                            config.put("TIMEZONE", LogForwardHandler.getInstance().getTimeZone());
                            LogForwardInterface logForwardInterface = LogForwardHandler.getInstance().getLogForwarderInstance(config);
                            // A queued time selects the forwarder overload that takes it;
                            // otherwise the forwarder is called without one.
                            boolean isSend = obj.getTime() == null ? logForwardInterface.sendMessage(obj.getMessage(), config) : logForwardInterface.sendMessage(obj.getMessage(), config, obj.getTime());
                        }
                    }
                } catch (Exception e) {
                    // An exception skips the rest of this message's profiles, but the loop goes on
                    // with the next message.
                    logger.log(Level.INFO, "LogForwarderAPI.run", e);        //No I18N
                }
            }
        }
    }

}
