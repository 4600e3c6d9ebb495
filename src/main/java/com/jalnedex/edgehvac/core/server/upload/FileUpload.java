/*
 * Declares a static upload entry point taking a URL, a local filename and a string map.
 */
package com.jalnedex.edgehvac.core.server.upload;

import java.util.Map;

public class FileUpload {
	public static void uploadWithAHC(String url,String localFilename,Map<String,String> info)  {

	}
}
