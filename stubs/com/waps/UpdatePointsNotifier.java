// Stand-in for the offer-wall SDK's callback interface (outside code, not rebuilt here).
package com.waps;

public interface UpdatePointsNotifier {
	void getUpdatePoints(String currencyName, int total);

	void getUpdatePointsFailed(String error);
}
