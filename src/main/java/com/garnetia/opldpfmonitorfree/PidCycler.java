/*
 * Builds the cyclic request strings for the ELM link and decodes the replies. Each buildCommand
 * call moves a five-step cycle forward and produces one request: the hex of readService followed
 * by the shared encoder's output for that step's index. decodeResponse scans a reply for known
 * two-byte ids and returns the ids it finds, each paired with its scaled value.
 */
package com.garnetia.opldpfmonitorfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Cycles through the appropriate PID's for the ELM protocol
 */
class PidCycler {
    /**
     * Scratch string; buildCommand empties it after each command so no command carries over into
     * the next.
     */
    String buffer="";
    String result="";
    int step=0;
    /**
     * Static, so every PidCycler shares one encoder and the index last set on it.
     */
    private static ValueEncoder encoder=new ValueEncoder();
    private int readService=0x22;
    private SharedPreferences prefs;

    PidCycler(Context context){
        prefs=PreferenceManager.getDefaultSharedPreferences(context);
        step=0;
    }

    String getResult(){
        return result;
    }

    /**
     * Steps run 0→4→1→2→3→0, using encoder indices 5, 4, 2, 0 and then 1 or 3. The command
     * argument is not read.
     */
    public String buildCommand( String command ) {
        //Build the next command in the cycle and return the result
        switch( step ){
            case 0:
                encoder.setIndex(5);
                encoder.encode();
                buffer+=encoder.getEncoded();
                result=encoder.toHex(readService) + buffer;
                step=4;
                break;
            case 1:
                encoder.setIndex(2);
                encoder.encode();
                buffer+=encoder.getEncoded();
                result=encoder.toHex( readService )+buffer;
                step=2;
                break;
            case 2:
                encoder.setIndex( 0 );
                encoder.encode();
                buffer+=encoder.getEncoded();
                result=encoder.toHex(readService)+buffer;
                step=3;
                break;
            case 3:
                // The use3EPid preference, checked on every pass, chooses index 3 over index 1 for
                // the last step.
                if ( !prefs.getBoolean("use3EPid", false) ){
                    encoder.setIndex( 1 );
                    encoder.encode();
                    buffer+=encoder.getEncoded();
                    result=encoder.toHex( readService )+buffer;
                }
                else{
                    encoder.setIndex(3);
                    encoder.encode();
                    buffer+=encoder.getEncoded();
                    result=encoder.toHex( readService )+buffer;
                }
                step=0;
                break;
            case 4:
                encoder.setIndex( 4 );
                encoder.encode();
                buffer=buffer + encoder.getEncoded();
                result=encoder.toHex(readService) +buffer;
                step=1;
                break;
            default:
                // Any other step value returns "20" and restarts the cycle at step 0.
                result="20";
                step=0;
        }
        buffer="";
        return result;
    }

    int[] decodeResponse( int[] data ) {
        //Gather the decoded response into pairs of value id and value
        int[] response={
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0
        };
        // data[0] is skipped, so an id may start at data[1].
        int i=1;
        int slot=0;
        int key;
        int value;
        while ((i+2)<=data.length){
            key=ExtraKeys.combine(data[i]<<8, data[i+1]<<8);
            // i now sits on the second id byte; each matched case advances once more to reach its
            // first value byte.
            i++; //skip the mode number
            switch ( key ){
                case 32845388:
                    // If too few bytes remain, no pair is recorded and the loop moves on by only
                    // the one byte already skipped.
                    if (data.length>=i+2){
                        i++;
                        response[slot]=10;
                        slot++;
                        value=data[i];
                        response[slot]=value;
                        slot++;
                        i++;
                    }
                    break;
                case 32847931:
                    if (data.length>=i+2){
                        i++;
                        response[slot]=9;
                        slot++;
                        value=data[i];
                        response[slot]=value;
                        slot++;
                        i++;
                    }
                    break;
                case 32853017:
                    if (data.length>=i+4){
                        i++;
                        response[slot]=1;
                        slot++;
                        // Three bytes, big-endian: 0x01, 0x00, 0x00 gives 65536.
                        value=data[i]<<16|data[i+1]<<8|data[i+2];
                        response[slot]=value;
                        slot++;
                        i+=3;
                    }
                    break;
                case 31395878:
                    if (data.length>=i+3){
                        i++;
                        response[slot]=3;
                        slot++;
                        // For example, 0x01, 0xF4 gives 500/10 − 40 = 10, using integer division.
                        value=((data[i]<<8|data[i+1])/10)-40;
                        response[slot]=value;
                        slot++;
                        i+=2;
                    }
                    break;
                case 157666:
                    if (data.length>=i+3){
                        i++;
                        response[slot]=4;
                        slot++;
                        value=((data[i]<<8|data[i+1])/10)-40;
                        response[slot]=value;
                        slot++;
                        i+=2;
                    }
                    break;
                case 30516:
                    if (data.length>=i+3){
                        i++;
                        response[slot]=2;
                        slot++;
                        // For example, 0x0F, 0xA0 gives 4000/4 = 1000.
                        value= (data[i]<<8|data[i+1])/4;
                        response[slot]=value;
                        slot++;
                        i+=2;
                    }
                    break;
                // For an unknown id the scan moves forward one byte, so the next id can start at
                // any offset.
                default:
                    break;
            }
        }
        // Holds the ids and values in alternate slots; the entries after the last pair stay 0.
        return response;
    }
}
