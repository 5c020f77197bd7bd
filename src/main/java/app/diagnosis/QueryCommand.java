/*
 * Lists further get_ query names as enum constants: memory usage, LTT tables and commands, and
 * flow, policy, NAT, DNS, LAN, WAN and rate-limit tables and stats.
 */
package app.diagnosis;

public enum QueryCommand {
    get_mem_usage,
    get_mempool_usage,

    // LTT Command
    get_ltt_cpe_tbl,
    get_ltt_pop_tbl,
    get_ltt_link_tbl,
    get_ltt_tunnels,
    get_ltt_cmd,
    get_ltt_labelswitch,
    get_ltt_halfconn,
    get_ltt_stats,
    get_ltt_diagnose,
    get_flow_table,
    get_policy_table,
    get_snat_table,
    get_dnat_table,
    get_dns_table,
    get_dns_proxy_table,
    get_lan_tbl,
    get_wan_tbl,
    get_wan_stats,
    get_rate_limit_table,
    get_lw_stats
}
