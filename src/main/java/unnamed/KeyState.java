/*
 * Keeps a static pressed-or-released table of 12 slots, shared by every caller and filled by
 * setKeyState from device key codes. Number keys 1 to 9 (codes 49 to 57) and some negative device
 * codes share slots 0 to 8. firstPressedKey returns the lowest pressed slot, or -1 when none is
 * pressed.
 */
package unnamed;

public final class KeyState
{

	// Maps device key codes (soft keys and number keys) to slots of the key table
	public static void setKeyState(final boolean pressed, final int keyCode)
	{
		byte KEY_CODE = -1;
		switch(keyCode)
		{
		case -1:
		case 50:
			KEY_CODE = 0;
			break;

		case -2:
		case 53:
			KEY_CODE = 2;
			break;

		case -3:
		case 52:
			KEY_CODE = 3;
			break;

		case -4:
		case 54:
			KEY_CODE = 1;
			break;

		case -6:
		case 49:
		case -5:
			KEY_CODE = 4;
			break;

		case 51:
		case -7:
			KEY_CODE = 5;
			break;

		case 55:
			KEY_CODE = 6;
			break;

		case 56:
			KEY_CODE = 7;
			break;

		case 57:
			KEY_CODE = 8;
			break;

		default:
			break;
		}
		// Any other key code is ignored, and slots 9 to 11 are never set here.
		if(KEY_CODE >= 0)
			keys[KEY_CODE] = pressed;
	}

	public static boolean isKeyDown(final int key)
	{
		return keys[key];
	}

	public static byte firstPressedKey()
	{
		for(byte i = 0; i < keys.length; i++)
			if(keys[i])
				return i;

		return -1;
	}

	public static void clearKeys()
	{
		for(int i = 0; i < keys.length; i++)
			keys[i] = false;

	}

	private static boolean keys[] = new boolean[12];

}
