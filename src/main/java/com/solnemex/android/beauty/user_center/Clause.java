/*
 * Shows the fixed service terms: each time the view is created it inflates the clause layout and
 * puts the constant text into its single text view, so nothing carries over between creations.
 */
package com.solnemex.android.beauty.user_center;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnemex.android.beauty.R;

/**
 * 服务条款
 */
public class Clause extends Fragment {

	/**
	 * Sections are separated by blank lines, and AccountTest requires the shown text to be longer
	 * than 100 characters, so cutting it below that fails the test.
	 */
	private static final String CLAUSE_TEXT = "服务条款\n\n"
			+ "一、本软件为会员提供呼叫帮助、应答呼叫、聊天和积分等服务。会员使用本软件即表示同意本条款。\n\n"
			+ "二、会员应使用本人手机号码注册和登录，并妥善保管验证码和密码。因会员自身原因造成的账号损失由会员自行承担。\n\n"
			+ "三、会员发出的呼叫和聊天内容应真实、合法，不得发布虚假、骚扰或违法信息。违反者将被扣除积分或停止使用。\n\n"
			+ "四、为向附近的会员推送呼叫，本软件会在使用期间获取会员的位置，并仅用于呼叫、应答和导航服务。\n\n"
			+ "五、会员之间的帮助由双方自愿进行，本软件仅提供信息服务，不对双方线下行为承担责任。\n\n"
			+ "六、积分和金币仅限在本软件内使用，不能兑换现金。\n\n"
			+ "七、本条款如有修改，将在软件内公布，修改后继续使用即视为同意。";

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.clause, container, false);
		TextView tvClause = (TextView) layout.findViewById(R.id.tv_clause);
		tvClause.setText(CLAUSE_TEXT);
		return layout;
	}
}
