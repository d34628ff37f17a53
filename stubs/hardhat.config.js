// The chain stand-in's node: an in-process EVM with the app's chain id, nothing to compile.
module.exports = {
  networks: { hardhat: { chainId: 4663, hardfork: "cancun" } },
  paths: { sources: "./no-contracts" },
};
