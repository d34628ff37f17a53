package com.solnomex.thesis.core

import java.math.BigInteger

/**
 * The deployment the app talks to: Robinhood Chain mainnet (EVM), chain id 4663, with its
 * Uniswap v3 contracts.
 */
object Chain {
    /**
     * Chain id 4663; a type-2 transaction signs its chainId, so one signed for another chain is
     * not valid here.
     */
    const val ID = 4663L

    // Public JSON-RPC endpoint of the chain; a setting (JVM system property `thesis.rpc`).
    val RPC_URL: String = System.getProperty("thesis.rpc", "https://rpc.mainnet.chain.robinhood.com/rpc")

    // The chain explorer, used for transaction and address links.
    const val EXPLORER = "https://robinhoodchain.blockscout.com"

    /**
     * The hash is inserted as given, with no validation or normalisation.
     */
    fun txUrl(hash: String) = "$EXPLORER/tx/$hash"

    fun addressUrl(address: String) = "$EXPLORER/address/$address"

    // Uniswap v3 contracts on Robinhood Chain. Swaps to and from native ETH route through WETH.
    const val FACTORY = "0x1f7D7550b1b028f7571E69a784071F0205fD2eFA"
    const val SWAP_ROUTER = "0xCaf681a66D020601342297493863E78C959E5cb2"
    const val QUOTER = "0x33e885eD0Ec9bF04EcfB19341582aADCb4c8A9E7"
    const val WETH = "0x0Bd7D308f8e1639FAb988Df18a8011F41eaCad73"

    // Multicall3, for batching several calls into one.
    const val MULTICALL3 = "0xcA11bde05977b3631167028862bE2a173976CA11"

    // Fee tiers worth quoting (hundredths of a bip): 0.05%, 0.3%, 1%.
    val FEE_TIERS = listOf(500, 3000, 10000)

    // ETH kept back for gas, so a "sell all" does not spend every wei the balance holds.
    val GAS_HEADROOM: BigInteger = BigInteger.valueOf(200_000_000_000_000L)

    /**
     * ETH has 18 decimals, so WEI_PER_ETH is 10^18 and 1.5 ETH is 1_500_000_000_000_000_000 wei.
     */
    const val WEI_PER_ETH_SCALE = 18
    val WEI_PER_ETH: BigInteger = BigInteger.TEN.pow(WEI_PER_ETH_SCALE)
}
