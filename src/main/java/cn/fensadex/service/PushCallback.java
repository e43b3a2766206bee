package cn.fensadex.service;

public interface PushCallback {
    /**
     * 当收到推送消息时，由PushConnection调用该接口
     * PushConnection在调用该接口前已回复接收成功。
     *
     * @param service 应用程序包名
     * @param content 推送消息内容
     * @param cdate   推送消息生成的日期时间
     * @param msgId   推送消息ID
     */
    void onMessage(String service, String content, String cdate, int msgId);

    /**
     * Runs on the connection thread after each ended attempt, and the next attempt waits until it
     * returns.
     */
    void onRetryWait(boolean isFast);
    void onConnected();
    void onOnline(boolean success);
    void onSubscribe(boolean success);
    void onReport(boolean success);
}
