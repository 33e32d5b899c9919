// Stand-in for the Baidu LBS auth SDK's LBSAuthManagerListener: told the key check result (the
// navigation stand-in always reports 0, success).
package com.baidu.lbsapi.auth;

public interface LBSAuthManagerListener {

	void onAuthResult(int status, String msg);
}
