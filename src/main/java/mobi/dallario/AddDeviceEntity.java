/*
 * Holds one parsed device row: the owner's first name, device name, expiry text and id.
 */
package mobi.dallario;

public class AddDeviceEntity
{
   String firstName;
   String deviceName;
   String expiryDate;
   String deviceId;

}
