/*
 * Resolves named macros for one contract when a macro-format template is evaluated. invoke maps
 * the names contract_param, contract_balance, contract_title and contract_comment to parameter
 * values, the current balance, the title and the comment. The managers are created lazily on the
 * given connection and kept for the object's life. The contract is cached and reloaded only when
 * another id is asked for.
 */
package seltevo.billing.server.mps.bean;

import seltevo.billing.server.admin.bean.ContractParameterPref;
import seltevo.billing.server.admin.bean.ContractParameterPrefManager;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractAddressParamValue;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

import ru.seltevo.common.Utils;
import ru.seltevo.common.util.MacrosFormat;

public class BGMacrosFormat extends MacrosFormat {
        private final Connection con;
        private final int mid;
        private final int cid;
        private ContractParameterManager cpm;
        private List<ContractParameterPref> prefs;
        private BalanceUtils bu;
        private ContractManager cm;
        private Contract contract;

        /**
         * The first call also loads the parameter preference list; invoke needs it, because prefs
         * stays null until this method has run.
         */
        public ContractParameterManager getCpm() {
            if (cpm == null) {
                cpm = new ContractParameterManager(con);
                ContractParameterPrefManager cppm = new ContractParameterPrefManager(con);
                prefs = cppm.getContractParameterPrefList(0);
            }
            return cpm;
        }

        public BalanceUtils getBalanceUtils() {
            if (bu == null) {
                bu = new BalanceUtils(con);
            }
            return bu;
        }

        public ContractManager getContractManager() {
            if (cm == null) {
                cm = new ContractManager(con);
            }
            return cm;
        }

        /**
         * The contract is queried only when none is cached or the cached one has a different id;
         * the constructor that takes a Contract seeds this cache, so no query is made for that
         * contract.
         */
        public Contract getContract(int cid) {
            if (contract == null || contract.getID() != cid) {
                contract = getContractManager().getContractByID(cid);
            }
            return contract;
        }

        public BGMacrosFormat(Connection con, int mid, int cid) {
            this.con = con;
            this.mid = mid;
            this.cid = cid;
        }

        public BGMacrosFormat(Connection con, int mid, Contract contract) {
            this.con = con;
            this.mid = mid;
            this.cid = contract.getID();
            this.contract = contract;
        }

        /**
         * Gives null for unknown macro names, for contract_param without arguments and for a
         * parameter id that has no preference.
         */
        protected Object invoke(String macros, Object[] args) {

            if ("contract_param".equals(macros)) {
                if (args.length > 0) {
                    // The first argument is the parameter id, with 0 passed as the default.
                    int pid = getInt(args, 0, 0);
                    // This call comes before the loop so that prefs is loaded.
                    ContractParameterManager cpm = getCpm();

                    for (ContractParameterPref pref : prefs) {
                        if (pref.getId() == pid) {
                            // Only types 1 and 2 give a value; a preference of any other type
                            // gives null.
                            switch (pref.getType()) {
                                // string parameter
                                case 1:
                                    return Utils.maskNull(cpm.getStringParam(cid, pid));
                                // address parameter
                                case 2:
                                    ContractAddressParamValue value = cpm.getAddressParam(cid, pid);
                                    return value != null ? value.getAddress() : "";
                            }
                            return null;
                        }
                    }

                }
            } else if ("contract_balance".equals(macros)) {
                // The balance is taken at the current moment for the contract id fixed at
                // construction.
                return getBalanceUtils().getBalance(new Date(), cid);
            } else if ("contract_title".equals(macros)) {
                Contract contract = getContract(cid);
                return contract != null ? contract.getTitle() : null;
            } else if ("contract_comment".equals(macros)) {
                // A missing contract gives null for the title but an empty string for the comment.
                Contract contract = getContract(cid);
                return contract != null ? contract.getComment() : "";
            }
            return null;
        }
    }
