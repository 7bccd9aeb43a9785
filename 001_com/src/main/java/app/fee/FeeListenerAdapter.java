/*
 * Base callback whose subclasses validate fee data; ClubFeeHelper skips the player's book request
 * for these callbacks.
 */
package app.fee;

import com.torbedor.iReader.voice.entity.ClubFeeBean;

import app.fee.callback.FeeActionListener;

public abstract class FeeListenerAdapter implements FeeActionListener<AudioRequestState> {
    /**
     * 抽象校验方法
     * @param feeBean
     * @return
     */
    public abstract boolean checkFee(ClubFeeBean feeBean);

    public boolean checkKey(String key){
        return true;
    };
}
