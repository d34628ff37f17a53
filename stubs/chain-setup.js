// Stand-in for the chain's contracts: puts them on the local Hardhat node (chain id 4663) at the
// addresses the app fixes, read from its own sources (Chain.kt, Universe.kt): the real Uniswap V3
// factory, SwapRouter02 and QuoterV2 from their npm artifacts, WETH9, Multicall3, each stock as a
// plain OpenZeppelin ERC-20, and one full-range pool per stock at its fee tier, priced from
// prices.json so that its ETH price times ETH/USD is the feed's price. The funded account is
// Hardhat's first default account (phrase "test test test test test test test test test test
// test junk"); contracts are deployed from the second.
const fs = require("fs");
const path = require("path");
const { ethers } = require("ethers");

const rpc = process.argv[2] || "http://127.0.0.1:8545";
const src = path.join(__dirname, "../app/src/main/java/com/solnomex/thesis");
const chainKt = fs.readFileSync(path.join(src, "core/Chain.kt"), "utf8");
const universeKt = fs.readFileSync(path.join(src, "model/Universe.kt"), "utf8");
const closes = require("./prices.json");

// The app does not check EIP-55 case, and four of its addresses are not checksummed.
const fixed = (name) => chainKt.match(new RegExp(`const val ${name} = "(0x[0-9a-fA-F]{40})"`))[1].toLowerCase();
const FACTORY = fixed("FACTORY"), ROUTER = fixed("SWAP_ROUTER"), QUOTER = fixed("QUOTER");
const WETH = fixed("WETH"), MULTICALL3 = fixed("MULTICALL3");
const stocks = [...universeKt.matchAll(/Stock\("([^"]+)", "([^"]+)", "(0x[0-9a-fA-F]{40})", (\d+)\)/g)]
  .map(([, symbol, name, address, fee]) => ({ symbol, name, address: address.toLowerCase(), fee: Number(fee) }));

const artifact = (file) => {
  const json = require(file);
  const bytecode = json.bytecode.object || json.bytecode;
  return { abi: json.abi, bytecode: bytecode.startsWith("0x") ? bytecode : "0x" + bytecode };
};
const provider = new ethers.JsonRpcProvider(rpc, undefined, { batchMaxCount: 1 });
const coder = ethers.AbiCoder.defaultAbiCoder();
const quantity = (n) => ethers.toQuantity(n);
const word = (n) => ethers.zeroPadValue(ethers.toBeHex(n), 32);

async function setStorage(address, slot, value) {
  await provider.send("hardhat_setStorageAt", [address, quantity(slot), value]);
}

/** Deploys normally, then moves the runtime code (with its own address rewritten) and the given
 *  storage slots to the fixed address. */
async function place(deployer, file, args, address, slots = []) {
  const { abi, bytecode } = artifact(file);
  const contract = await new ethers.ContractFactory(abi, bytecode, deployer).deploy(...args);
  await contract.waitForDeployment();
  const temp = (await contract.getAddress()).toLowerCase();
  const code = (await provider.getCode(temp)).split(temp.slice(2)).join(address.slice(2));
  await provider.send("hardhat_setCode", [address, code]);
  for (const slot of slots) await setStorage(address, slot, await provider.getStorage(temp, slot));
  return new ethers.Contract(address, abi, deployer);
}

/** A short (under 32 bytes) Solidity string as stored in its slot. */
const shortString = (s) => {
  const bytes = ethers.toUtf8Bytes(s);
  const out = new Uint8Array(32);
  out.set(bytes);
  out[31] = bytes.length * 2;
  return ethers.hexlify(out);
};

function isqrt(n) {
  if (n < 2n) return n;
  let x = n, y = (x + 1n) / 2n;
  while (y < x) { x = y; y = (x + n / x) / 2n; }
  return x;
}

async function main() {
  const deployer = await provider.getSigner(1);
  const me = (await deployer.getAddress()).toLowerCase();
  const nm = "@uniswap/v3-periphery/artifacts/contracts";

  const weth = await place(deployer, "@uniswap/v2-periphery/build/WETH9.json", [], WETH, [0, 1, 2]);

  const viem = fs.readFileSync(path.join(__dirname, "node_modules/viem/_cjs/constants/contracts.js"), "utf8");
  const multicallCode = viem.match(/multicall3Bytecode = '(0x[0-9a-f]+)'/)[1];
  const receipt = await (await deployer.sendTransaction({ data: multicallCode })).wait();
  await provider.send("hardhat_setCode", [MULTICALL3, await provider.getCode(receipt.contractAddress)]);

  const feeSlots = [500, 3000, 10000].map((fee) => ethers.keccak256(coder.encode(["uint24", "uint256"], [fee, 4])));
  const factory = await place(deployer, "@uniswap/v3-core/artifacts/contracts/UniswapV3Factory.sol/UniswapV3Factory.json",
    [], FACTORY, [3, ...feeSlots]);
  const { abi: npmAbi, bytecode: npmCode } = artifact(`${nm}/NonfungiblePositionManager.sol/NonfungiblePositionManager.json`);
  const positions = await new ethers.ContractFactory(npmAbi, npmCode, deployer).deploy(FACTORY, WETH, ethers.ZeroAddress);
  await positions.waitForDeployment();
  const positionsAddress = await positions.getAddress();
  await place(deployer, "@uniswap/swap-router-contracts/artifacts/contracts/SwapRouter02.sol/SwapRouter02.json",
    [ethers.ZeroAddress, FACTORY, positionsAddress, WETH], ROUTER, [0]);
  await place(deployer, `${nm}/lens/QuoterV2.sol/QuoterV2.json`, [FACTORY, WETH], QUOTER);

  const erc20 = artifact("@openzeppelin/contracts/build/contracts/ERC20.json");
  const erc20Runtime = require("@openzeppelin/contracts/build/contracts/ERC20.json").deployedBytecode;
  const ethUsd = closes["ETH-USD"].at(-1);
  const wethPerPool = ethers.parseEther("100");
  await (await weth.deposit({ value: wethPerPool * BigInt(stocks.length) })).wait();
  await (await weth.approve(positionsAddress, ethers.MaxUint256)).wait();

  for (const stock of stocks) {
    const usd = closes[stock.symbol].at(-1);
    // Tokens for 100 WETH at the feed's price: 100 * ethUsd / usd shares, both with 18 decimals.
    const tokens = (wethPerPool * BigInt(Math.round(ethUsd * 1e6))) / BigInt(Math.round(usd * 1e6));
    const supply = tokens * 2n;
    await provider.send("hardhat_setCode", [stock.address, erc20Runtime]);
    await setStorage(stock.address, ethers.keccak256(coder.encode(["address", "uint256"], [me, 0])), word(supply));
    await setStorage(stock.address, 2, word(supply));
    await setStorage(stock.address, 3, shortString(stock.name));
    await setStorage(stock.address, 4, shortString(stock.symbol));
    const token = new ethers.Contract(stock.address, erc20.abi, deployer);
    await (await token.approve(positionsAddress, ethers.MaxUint256)).wait();

    const wethFirst = BigInt(WETH) < BigInt(stock.address);
    const [token0, token1] = wethFirst ? [WETH, stock.address] : [stock.address, WETH];
    const [amount0, amount1] = wethFirst ? [wethPerPool, tokens] : [tokens, wethPerPool];
    const sqrtPriceX96 = isqrt((amount1 << 192n) / amount0);
    await (await positions.createAndInitializePoolIfNecessary(token0, token1, stock.fee, sqrtPriceX96)).wait();
    const spacing = Number(await factory.feeAmountTickSpacing(stock.fee));
    const top = Math.floor(887272 / spacing) * spacing;
    await (await positions.mint({
      token0, token1, fee: stock.fee, tickLower: -top, tickUpper: top,
      amount0Desired: amount0, amount1Desired: amount1, amount0Min: 0, amount1Min: 0,
      recipient: me, deadline: Math.floor(Date.now() / 1000) + 3600,
    })).wait();
  }
  console.log(`chain ready: ${stocks.length} pools, funded account ${(await (await provider.getSigner(0)).getAddress())}`);
}

main().catch((e) => { console.error(e); process.exit(1); });
