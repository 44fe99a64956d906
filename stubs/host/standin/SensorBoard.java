/*
 * Device stand-in: the kiosk's sensor board at /dev/ttyS1, with a door switch and a thermometer.
 * It answers the temperature request (AE 04 03 0A) with EF 04 03 tt, tt the whole degrees, and
 * the door request (AE 04 04 0A) with EF 04 04 00 (closed) or 01 (open). Other bytes get no answer.
 */
package standin;

import com.dalnovex.visitme.android.checkinterminal.qrcode.SerialPort;

public class SensorBoard implements SerialPort.Device {
    public static final String PATH = "/dev/ttyS1";

    private int temperature = 21;
    private boolean open;

    private SensorBoard() {
        SerialPort.attach(PATH, this);
    }

    /** Connects a board, door closed, to the kiosk's port. */
    public static SensorBoard attach() {
        return new SensorBoard();
    }

    public synchronized void setTemperature(int degrees) {
        temperature = degrees;
    }

    public synchronized void openDoor() {
        open = true;
    }

    @Override
    public synchronized void received(byte[] data, SerialPort.Line line) {
        if (data.length != 4 || (data[0] & 0xFF) != 0xAE || data[1] != 0x04 || data[3] != 0x0A) {
            return;
        }
        if (data[2] == 0x03) {
            line.send(new byte[] {(byte) 0xEF, 0x04, 0x03, (byte) temperature});
        } else if (data[2] == 0x04) {
            line.send(new byte[] {(byte) 0xEF, 0x04, 0x04, (byte) (open ? 1 : 0)});
        }
    }
}
