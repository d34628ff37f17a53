package com.solnomex.thesis.core

// Empty holder class produced alongside Erc20 by the build.
class Erc20ExternalSyntheticApiModelOutline0
