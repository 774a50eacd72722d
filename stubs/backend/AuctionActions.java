// Backend stand-in (not part of the app): auctions (API.md section 8).
package backend;

import java.util.Map;

class AuctionActions {

	static void register(Map<String, Action> actions) {
	}
}
