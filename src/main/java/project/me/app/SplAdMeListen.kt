/*
 * Callbacks for the splash ad flow. Every method has an empty default, so an implementer overrides
 * only the events it needs.
 */
package project.me.app

import com.fyber.fairbid.ads.ImpressionData

interface SplAdMeListen {

    /************** TICKER ******************************************/

    fun onSplTick(count: Int){}
    fun onSplNoFill(){}
    fun onFinishActivity(){}


    /************** DIGITAL TURBINE ***************************************/


    fun onSplDTShow(impressionData : ImpressionData){}
    fun onSplDTLoadSpl(){}
    fun onSplDTLoadBc(){}
    fun onSplDTClick(){}
    fun onSplDTClose(){}
    fun onSplDTShowFail(){}










}
