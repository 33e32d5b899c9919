/*
 * A Runnable that holds a context, a sending and a receiving phone string, and message content,
 * all captured at construction; when run, it checks the current thread's interrupt flag.
 */
package com.solnemex.android.beauty.im;

import android.content.Context;

public class SaveMessageTask implements Runnable {

    Context mContext;
    
    String sendTel;
    String receiveTel;
    String content;

    public SaveMessageTask(Context con,String sendTel,String receiveTel,String content) {
        mContext = con;
        this.sendTel=sendTel;
        this.receiveTel=receiveTel;
        this.content=content;
    }

    @Override
    public void run() {
        if (Thread.currentThread().isInterrupted()) {

        } else {

        }
    }
}
