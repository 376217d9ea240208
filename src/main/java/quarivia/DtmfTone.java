package quarivia;

public class DtmfTone {

    /** DTMF low group frequencies */
    private static final double[] ROW_FREQS = {697d,  770d,  852d,  941d};

    /** DTMF high group frequencies */
    private static final double[] COL_FREQS = {1209d, 1336d, 1477d, 1633d};

    /** DTMF keypad tones */
    public static final DtmfTone ZERO  = new DtmfTone("0",ROW_FREQS[3],COL_FREQS[1]);
    public static final DtmfTone ONE   = new DtmfTone("1",ROW_FREQS[0],COL_FREQS[0]);
    public static final DtmfTone TWO   = new DtmfTone("2",ROW_FREQS[0],COL_FREQS[1]);
    public static final DtmfTone THREE = new DtmfTone("3",ROW_FREQS[0],COL_FREQS[2]);
    public static final DtmfTone FOUR  = new DtmfTone("4",ROW_FREQS[1],COL_FREQS[0]);
    public static final DtmfTone FIVE  = new DtmfTone("5",ROW_FREQS[1],COL_FREQS[1]);
    public static final DtmfTone SIX   = new DtmfTone("6",ROW_FREQS[1],COL_FREQS[2]);
    public static final DtmfTone SEVEN = new DtmfTone("7",ROW_FREQS[2],COL_FREQS[0]);
    public static final DtmfTone EIGHT = new DtmfTone("8",ROW_FREQS[2],COL_FREQS[1]);
    public static final DtmfTone NINE  = new DtmfTone("9",ROW_FREQS[2],COL_FREQS[2]);
    public static final DtmfTone STAR  = new DtmfTone("*",ROW_FREQS[3],COL_FREQS[0]);
    public static final DtmfTone POUND = new DtmfTone("#",ROW_FREQS[3],COL_FREQS[2]);
    public static final DtmfTone KEY_A = new DtmfTone("A",ROW_FREQS[0],COL_FREQS[3]);
    public static final DtmfTone KEY_B = new DtmfTone("B",ROW_FREQS[1],COL_FREQS[3]);
    public static final DtmfTone KEY_C = new DtmfTone("C",ROW_FREQS[2],COL_FREQS[3]);
    public static final DtmfTone KEY_D = new DtmfTone("D",ROW_FREQS[3],COL_FREQS[3]);

    /**
     * Both durations are in milliseconds and are turned into sample counts through samplesPerMs.
     */
    private static final int STEADY_SAMPLES = 150;
    private static final int RAMP_SAMPLES = 45;

    private String symbol;
    private double lowFrequency;
    private double highFrequency;

    PhoneEngine logger = null;

    /**
     * A value of -1 means nextSample has not yet been called.
     */
    int sampleIndex = -1;
    int position = -1;


    /**
     * DtmfTone Constructor based on pad symbol
     *
     *@param symbol DtmfTone symbol
     */
    public DtmfTone(PhoneEngine logger, String symbol) {

        this.logger = logger;

        if( symbol.equals("0"))
            this.setValues(symbol,ROW_FREQS[3],COL_FREQS[1]);
        else if( symbol.equals("1"))
            this.setValues(symbol,ROW_FREQS[0],COL_FREQS[0]);
        else if( symbol.equals("2"))
            this.setValues(symbol,ROW_FREQS[0],COL_FREQS[1]);
        else if( symbol.equals("3"))
            this.setValues(symbol,ROW_FREQS[0],COL_FREQS[2]);
        else if( symbol.equals("4"))
            this.setValues(symbol,ROW_FREQS[1],COL_FREQS[0]);
        else if( symbol.equals("5"))
            this.setValues(symbol,ROW_FREQS[1],COL_FREQS[1]);
        else if( symbol.equals("6"))
            this.setValues(symbol,ROW_FREQS[1],COL_FREQS[2]);
        else if( symbol.equals("7"))
            this.setValues(symbol,ROW_FREQS[2],COL_FREQS[0]);
        else if( symbol.equals("8"))
            this.setValues(symbol,ROW_FREQS[2],COL_FREQS[1]);
        else if( symbol.equals("9"))
            this.setValues(symbol,ROW_FREQS[2],COL_FREQS[2]);
        else if( symbol.equals("*"))
            this.setValues(symbol,ROW_FREQS[3],COL_FREQS[0]);
        else if( symbol.equals("#"))
            this.setValues(symbol,ROW_FREQS[3],COL_FREQS[2]);
        else if( symbol.equals("A"))
            this.setValues(symbol,ROW_FREQS[0],COL_FREQS[3]);
        else if( symbol.equals("B"))
            this.setValues(symbol,ROW_FREQS[1],COL_FREQS[3]);
        else if( symbol.equals("C"))
            this.setValues(symbol,ROW_FREQS[2],COL_FREQS[3]);
        else if( symbol.equals("D"))
            this.setValues(symbol,ROW_FREQS[3],COL_FREQS[3]);
        else {
            // An unknown symbol keeps its own text but plays the '#' frequency pair, and a warning
            // is logged.
            this.setValues(symbol,ROW_FREQS[3],COL_FREQS[2]);
            this.logger.log(3,"WARNING,invalid dtmf: " + symbol);
        }
    }


    /**
     * DtmfTone Constructor based on dual frequencies
     *
     *@param symbol DtmfTone symbol
     *@param lowFrequency DtmfTone low frequency
     *@param highFrequency DtmfTone high frequency
     */
    public DtmfTone(String symbol, double lowFrequency, double highFrequency) {
        this.setValues(symbol,lowFrequency,highFrequency);
    }

    /**
     * Update tone property values
     */
    private void setValues(String symbol, double lowFrequency, double highFrequency) {
        this.symbol = symbol;
        this.lowFrequency = lowFrequency;
        this.highFrequency = highFrequency;
    }

    /**
     * DtmfTone symbol property accessor
     *
     *@return DtmfTone symbol
     */
    public String getSymbol() {
        return this.symbol;
    }

    /**
     * DtmfTone low frequency property accessor
     *
     *@return DtmfTone low frequency
     */
    public double getLowFrequency() {
        return this.lowFrequency;
    }

    /**
     * DtmfTone high frequency property accessor
     *
     *@return DtmfTone high frequency
     */
    public double getHighFrequency() {
        return this.highFrequency;
    }

    /**
     * Calculate dtmf sample at specific wave iteration
     *
     *@param sampleRate sample rate
     *@param iteration wave iteration
     *@return sample at wave iteration
     */
    public double sampleAt(double sampleRate, int iteration) {

        double radFlow = 2 * Math.PI * this.lowFrequency / sampleRate;
        double radFhigh = 2 * Math.PI * this.highFrequency / sampleRate;

        // Each tone is weighted by 0.5, so their sum stays within -1 to 1 before scaling.
        return Math.sin(radFlow * iteration) * 0.5 + Math.sin(radFhigh * iteration) * 0.5;
    }

    /**
     * Method to leverage this generator based on iterative support
     * Call this function will step the generator to the next sample
     *
     *@param sampleRate sample rate
     *@return sample
     */
    public int nextSample(double sampleRate, int maxBits) {
        if (this.sampleIndex < 0)
            this.sampleIndex = (int) (sampleRate / 1000) * RAMP_SAMPLES;
        else this.sampleIndex += 1;

        // The scale is the largest signed value for maxBits. For 16 bits that is 32767.
        return (int) (this.sampleAt(sampleRate, this.sampleIndex) * ((1L << (maxBits - 1)) - 1));
    }

    /**
     * Scaled sample based on wave iteration
     *
     *@param sampleRate sample rate
     *@param iteration wave iteration
     *@return sample scaled
     */
    public int scaledSample(double sampleRate, int iteration, int maxBits) {
        return (int) (this.sampleAt(sampleRate, iteration)
                      * ((1L << (maxBits - 1)) - 1));
    }

    /**
     * Generate a DTMF tone at the given sample rate and resolution.
     * This method generates a tone regardless of the internal stepper
     * state.  The tone has a leading and a trailing silent section around
     * the steady state section.
     *
     *@param sampleRate sample rate
     *@param maxBits maximum bits of wave resolution
     *@return array of samples
     */
    public short[] generateTone(double sampleRate, int maxBits) {

        // The sample rate is truncated to whole samples per millisecond, so 11025 Hz counts as 11.
        int samplesPerMs = (int) (sampleRate / 1000);
        int steadyState = STEADY_SAMPLES * samplesPerMs;
        int rampUpState = RAMP_SAMPLES * samplesPerMs;
        int rampDownState = RAMP_SAMPLES * samplesPerMs;
        // At 8000 Hz this is 360 + 1200 + 360 = 1920 samples.
        int totalSamples = rampUpState + steadyState + rampDownState;
        int startSteadyState = rampUpState;
        int startRampDownState = rampUpState + steadyState;

        short[] samples = new short[totalSamples];

        // Only the middle section is filled, so both ramp sections stay zero. Using the absolute
        // index i keeps the wave phase continuous from the start of the array.
        for (int i = startSteadyState; i < startRampDownState; i++)
            samples[i] = (short) this.scaledSample(sampleRate, i, maxBits);

        return samples;
    }

}
