package za.co.evmevex.bullhorn_android.models;

/**
 * The subscriber linked on this device. BullhornApp keeps a reference to it; nothing reads it yet.
 */
public class User {
}
