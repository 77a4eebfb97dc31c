// Stand-in for libv2ray, the maker's library that asks the config server: its callbacks.
package libv2ray

interface OnInitDone {
    fun onF(s: String)
    fun onNLM(s: String)
    fun onS(s: String)
}
