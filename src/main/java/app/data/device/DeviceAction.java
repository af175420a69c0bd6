/*
 * What to do with a device's registration: nothing, register, or deregister.
 */
package app.data.device;

public enum DeviceAction {
    None,
    RegisterDevice,
    DeregisterDevice
}
