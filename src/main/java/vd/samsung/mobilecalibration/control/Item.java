/*
 * Holds the state of one display tile in the calibration grid: its ID and grid position, measured
 * RGB, per-channel gains, backlight, delta E and connection details for the device.
 * CoreDataProcess finds the reference tile by ID and reads its column and row, copies the gains of
 * every tile into the native measurement, and rescales backlight after measuring. clone is the
 * shallow Object.clone, so a copy shares the byte arrays and the socket control object with the
 * original.
 */
package vd.samsung.mobilecalibration.control;

public class Item implements Cloneable {

    /**
     * 고유 Item Id, Column, Row
     * 0,0 ~
     */
    private int itemId;
    /**
     * A separate ID from itemId, set only through its setter, so it can differ from the grid ID.
     */
    private int itemViewId;

    private int cColumn = 0;
    private int cRow = 0;

    private boolean isDisplayVisible = false;
    /**
     * RGB 측정값
     */
    private double RED = 0;
    private double GREEN = 0;
    private double BLUE = 0;

    /**
     * Gains start at 512 for each channel and are passed as ints, three per tile, to the colour
     * measurement.
     */
    private int RGain = 512;
    private int GGain = 512;
    private int BGain = 512;

    /**
     * Starts at -1 and stays there until setDeltaE is called.
     */
    private float deltaE = -1;

    /**
     * Starts at 100; BacklightCalculation multiplies it by the brightest channel over 500 and
     * rounds, so it only changes for tiles found at or below 450.
     */
    private int BackLight = 100;

    private boolean isRGBLinked = false;

    private String pinNumber = "";

    /**
     * TVDevice Connect Info
     */
    private String connectIP = "";
    /**
     * Port has a getter but no setter, so it always stays 1515 for every item.
     */
    private int connectPort = 1515;
    /**
     * Raw device reply bytes stored by reference, with no copy made by the setters.
     */
    private byte[] devcieInputSource;
    private byte[] devciePlatForm;
    private byte[] devcieMDCConnectType;
    private byte[] devcieSWVersion;
    private byte[] devcieSerialNumber;
    private byte[] devcieModelName;
    private byte[] devcieModelNumber;
    private byte[] devcieStatus;
    private boolean isPictureEnhancement = false;
    private boolean isDynamicBacklight = false;
    private boolean isEcoSensor = false;
    private boolean isColoeExport = false;
    /**
     * Shared, not copied, by clone, so a cloned item talks through the same socket control object.
     */
    private SoketControlPCLess sPcControl;

    private boolean isSecureItem = false;
    private boolean isConnected = false;
    /**
     * Starts at -1 until setSecureServerID is called.
     */
    private int secureServerID = -1;


    public Item(int ID) {
        this.itemId = ID;
    }

    public int getItemViewId() {
        return itemViewId;
    }

    public void setItemViewId(int itemViewId) {
        this.itemViewId = itemViewId;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public int getColumn() {
        return cColumn;
    }

    public void setColumn(int cColumn) {
        this.cColumn = cColumn;
    }

    public int getRow() {
        return cRow;
    }

    public void setRow(int cRow) {
        this.cRow = cRow;
    }

    public double getRED() {
        return RED;
    }

    public void setRED(double RED) {
        this.RED = RED;
    }

    public double getGREEN() {
        return GREEN;
    }

    public void setGREEN(double GREEN) {
        this.GREEN = GREEN;
    }

    public double getBLUE() {
        return BLUE;
    }

    public void setBLUE(double BLUE) {
        this.BLUE = BLUE;
    }

    public int getRGain() {
        return RGain;
    }

    public void setRGain(int RGain) {
        this.RGain = RGain;
    }

    public int getGGain() {
        return GGain;
    }

    public void setGGain(int GGain) {
        this.GGain = GGain;
    }

    public int getBGain() {
        return BGain;
    }

    public void setBGain(int BGain) {
        this.BGain = BGain;
    }

    public int getBackLight() {
        return BackLight;
    }

    public void setBackLight(int backLight) {
        BackLight = backLight;
    }

    public boolean isRGBLinked() {
        return isRGBLinked;
    }

    public void setRGBLinked(boolean RGBLinked) {
        isRGBLinked = RGBLinked;
    }

    @Override
    public Item clone() throws CloneNotSupportedException {
        // super.clone copies every field value, so primitives are independent but arrays and
        // object references point to the same instances.
        return (Item) super.clone();
    }

    public float getDeltaE() {
        return deltaE;
    }

    public void setDeltaE(float deltaE) {
        this.deltaE = deltaE;
    }

    public String getConnectIP() {
        return connectIP;
    }

    public void setConnectIP(String connectIP) {
        this.connectIP = connectIP;
    }

    public int getConnectPort() {
        return connectPort;
    }

    public void setDevcieStatus(byte[] devcieStatus) {
        this.devcieStatus = devcieStatus;
    }

    public void setDevcieModelNumber(byte[] devcieModelNumber) {
        this.devcieModelNumber = devcieModelNumber;
    }

    public void setDevcieModelName(byte[] devcieModelName) {
        this.devcieModelName = devcieModelName;
    }

    public void setDevcieSerialNumber(byte[] devcieSerialNumber) {
        this.devcieSerialNumber = devcieSerialNumber;
    }

    public void setDevcieSWVersion(byte[] devcieSWVersion) {
        this.devcieSWVersion = devcieSWVersion;
    }

    public void setDevcieMDCConnectType(byte[] devcieMDCConnectType) {
        this.devcieMDCConnectType = devcieMDCConnectType;
    }

    public void setDevciePlatForm(byte[] devciePlatForm) {
        this.devciePlatForm = devciePlatForm;
    }

    public void setDevcieInputSource(byte[] devcieInputSource) {
        this.devcieInputSource = devcieInputSource;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    public boolean isDisplayVisible() {
        return isDisplayVisible;
    }

    public void setDisplayVisible(boolean displayVisible) {
        isDisplayVisible = displayVisible;
    }

    public SoketControlPCLess getsPcControl() {
        return sPcControl;
    }

    public void setsPcControl(SoketControlPCLess sPcControl) {
        this.sPcControl = sPcControl;
    }

    @Override
    public String toString() {
        // Prints ID, gains, backlight, row and column only; measured RGB, delta E and connection
        // data are left out.
        return "ID : ["+this.itemId +
                "] RGain : [" + this.RGain +
                "] GGain : [" + this.GGain +
                "] BGain : [" + this.BGain +
                "] BackLight : [" + this.BackLight +
                "] \n    Row : [" + this.cRow +
                "] Column : [" + this.cColumn + "]";
    }

    public byte[] getDevcieModelNumber() {
        return devcieModelNumber;
    }

    public boolean isPictureEnhancement() {
        return isPictureEnhancement;
    }

    public void setPictureEnhancement(boolean pictureEnhancement) {
        isPictureEnhancement = pictureEnhancement;
    }

    public boolean isDynamicBacklight() {
        return isDynamicBacklight;
    }

    public void setDynamicBacklight(boolean dynamicBacklight) {
        isDynamicBacklight = dynamicBacklight;
    }

    public boolean isEcoSensor() {
        return isEcoSensor;
    }

    public void setEcoSensor(boolean ecoSensor) {
        isEcoSensor = ecoSensor;
    }

    public String getPinNumber() {
        return pinNumber;
    }

    public void setPinNumber(String pinNumber) {
        this.pinNumber = pinNumber;
    }

    public boolean isSecureItem() {
        return isSecureItem;
    }

    public void setSecureItem(boolean secureItem) {
        isSecureItem = secureItem;
    }

    public int getSecureServerID() {
        return secureServerID;
    }

    public void setSecureServerID(int secureServerID) {
        this.secureServerID = secureServerID;
    }

    public boolean isColoeExport() {
        return isColoeExport;
    }

    public void setColoeExport(boolean coloeExport) {
        isColoeExport = coloeExport;
    }
}
