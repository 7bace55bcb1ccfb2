/*
 * Returns the full URL the client used for a servlet request, as a String.
 */
package n38i.exe;

import javax.servlet.http.HttpServletRequest;

public class Request2 {

	public static String getRequestURL(HttpServletRequest request) {
		return request.getRequestURL().toString();
	}
}
