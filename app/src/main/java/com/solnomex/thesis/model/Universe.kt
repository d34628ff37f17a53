/*
 * Holds a fixed, in-memory list of stock tokens and looks entries up by ticker or by contract
 * address. Both lookups scan the same list in order and compare case-insensitively. Each returns
 * the first match, or null when nothing matches, so list order decides which entry wins.
 */
package com.solnomex.thesis.model

/**
 * The tradable stock tokens: ticker, name and token contract address.
 */
object Universe {
    /**
     * Built once, on the object's first access; each entry pairs a ticker and display name with a
     * hex contract address.
     */
    val stocks: List<Stock> = listOf(
        Stock("SPY", "SPDR S&P 500 ETF Trust", "0x117cc2133c37B721F49dE2A7a74833232B3B4C0C", 500),
        Stock("COIN", "Coinbase", "0x6330D8C3178a418788dF01a47479c0ce7CCF450b", 3000),
        Stock("NVDA", "NVIDIA", "0xd0601CE157Db5bdC3162BbaC2a2C8aF5320D9EEC", 500),
        Stock("HIMS", "Hims & Hers Health", "0xCcEE82Fe024C36FA15e1005Ede3E9e4787e23d09", 10000),
        Stock("TSLA", "Tesla", "0x322F0929c4625ed5bAd873c95208D54E1c003b2d", 3000),
        Stock("AAPL", "Apple", "0xaF3D76f1834A1d425780943C99Ea8A608f8a93f9", 500),
        Stock("DJT", "Trump Media & Technology", "0x1D11f0496982706c5e14a514D4E79f2e6bDe4516", 500),
        Stock("QQQ", "Invesco QQQ", "0xD5f3879160bc7c32ebb4dC785F8a4F505888de68", 3000),
        Stock("SGOV", "iShares 0-3 Month Treasury", "0x92Fd66527192e3E61d4DDd13322Aa222de86F9b5", 10000),
        Stock("RBLX", "Roblox", "0xF0C4bF4c582cB3836E98394B1d4E7b7281101bE8", 3000),
        Stock("SLV", "iShares Silver Trust", "0x411efB0E7f985935DAeC3D4c3EBAEA0D0Ad7d89F", 3000),
        Stock("META", "Meta Platforms", "0xc0D6457C16Cc70d6790Dd43521C899C87ce02f35", 3000),
        Stock("MU", "Micron Technology", "0xfF080C8ce2E5FEADACa0dA81314ae59d232d4afd", 10000),
        Stock("SNAP", "Snap", "0xf6589F11BC40b669E584073F428B05562F568733", 10000),
        Stock("INDA", "iShares MSCI India ETF", "0xacef2E09adB47Ad6ABebAd9FF06689e60615C2b6", 3000),
        Stock("MRVL", "Marvell Technology", "0x62Fd0668E10D8b72339bE2DCf7643001688fF13b", 3000),
        Stock("JNJ", "Johnson & Johnson", "0x03dFbBe0Ac4E7bCDafD08eD41A400326B77D8C80", 10000),
        Stock("DDOG", "Datadog", "0x27c99Fbde9d0D2aa4f4bFb4943f237843Ddf6958", 10000),
    )

    /**
     * Because case is ignored, "nvda" and "NVDA" both return the NVIDIA entry; the input is not
     * trimmed, so " NVDA" returns null.
     */
    fun bySymbol(symbol: String): Stock? = stocks.firstOrNull { it.symbol.equals(symbol, ignoreCase = true) }

    /**
     * Ignoring case lets an all-lowercase address such as
     * "0x117cc2133c37b721f49de2a7a74833232b3b4c0c" match the mixed-case form stored for SPY.
     */
    fun byAddress(address: String): Stock? =
        stocks.firstOrNull { it.address.equals(address, ignoreCase = true) }
}
