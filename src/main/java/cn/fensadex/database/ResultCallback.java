/*
 * Passes an asynchronous result to the host: onMessage hands it to owner.app.returnResult together
 * with target, the tag "app" and index. The result field is only set and read through setResult
 * and getResult, and onMessage does not touch it.
 */
package cn.fensadex.database;

import cn.fensadex.download.MessageListener;

class ResultCallback implements MessageListener {

    final AppBridge owner;
    private final int index;
    private final ElementHost target;
    private String result;

    public ResultCallback(AppBridge owner, int index, ElementHost target) {
        this.owner = owner;
        this.index = index;
        this.target = target;
    }

    public String getResult() {
        return this.result;
    }

    @Override
    public void onMessage(String result) {
        this.owner.app.returnResult(target, "app", index, result);
    }

    public void setResult(String result) {
        this.result = result;
    }
}
