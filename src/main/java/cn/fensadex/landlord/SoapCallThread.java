/*
 * Thread that runs one callSoap off the caller's thread and hands the result, with the page, the
 * owner's target at run time and the request id, to app.returnResult.
 */
package cn.fensadex.landlord;

import cn.fensadex.database.ElementHost;

class SoapCallThread extends Thread {
	final String method,params;
	final int requestId;
	final SoapClient owner;
	final ElementHost page;
	SoapCallThread(SoapClient _owner,ElementHost _page,int _requestId,String _method,String _params) {
		owner=_owner;
		page=_page;
		requestId=_requestId;
		method=_method;
		params=_params;
	}
	@Override
	public void run()
	{
		owner.app.returnResult(page,owner.target,requestId,owner.callSoap(method,params));
	}
}
