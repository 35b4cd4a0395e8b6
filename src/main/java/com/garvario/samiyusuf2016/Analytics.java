package com.garvario.samiyusuf2016;

/**
 * The app's analytics; this build collects nothing, so the About dialog hides its notice.
 */
final class Analytics
{
	private static Analytics instance;
	
	static synchronized Analytics getInstance()
	{
		if (instance == null)
		{
			instance = new Analytics();
		}
		
		return instance;
	}
}
