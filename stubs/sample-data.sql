-- Sample data for the start (stubs/): three fund orgs in one tree, two currencies with a rate
-- table, receivable bills with endorse, pledge and pool documents, payable bills with a surety
-- bill and a payoff, all in December 2026.
INSERT INTO bos_org (id, name, fisbankroll) VALUES (1, 'Group HQ', TRUE), (2, 'East Co', TRUE), (3, 'East Branch', TRUE);
INSERT INTO bos_org_structure (id, view, org, parent) VALUES (11, 100, 1, NULL), (12, 100, 2, 1), (13, 100, 3, 2);
INSERT INTO bd_currency (id, name, amtprecision) VALUES (1, 'CNY', 2), (2, 'USD', 2);
INSERT INTO bd_exratetable (id, name) VALUES (1, 'Base rates');
INSERT INTO bd_exrate (id, exratetable, orgcur, cur, excval, effectdate) VALUES (1, 1, 2, 1, 7.0, '2026-01-01');
INSERT INTO bd_periodtype (id, name) VALUES (1, 'Natural month');
INSERT INTO bd_period (id, name, periodtype, begindate, enddate) VALUES
    (202611, '2026-11', 1, '2026-11-01', '2026-11-30'), (202612, '2026-12', 1, '2026-12-01', '2026-12-31');
INSERT INTO cas_cashmgtinit (id, org, isfinishinit, currency, exratetable, periodtype, currentperiod) VALUES
    (1, 2, TRUE, 1, 1, 1, 202612);
INSERT INTO cdm_billtype (id, name, settlementtype, billmedium) VALUES (1, 'Bank acceptance', '5', '1'), (2, 'Commercial acceptance', '6', '2');
INSERT INTO cdm_billpool (id, name, number) VALUES (1, 'Pool One', 'P01');
INSERT INTO bd_supplier (id, name, internal_company) VALUES (501, 'Supplier In', 3), (502, 'Supplier Out', 0);

-- Receivable bills
INSERT INTO cdm_receivablebill (id, billno, draftbillno, rptype, company, currency, draftbilltype, amount, originalsubbillamount,
    draftbillstatus, bizdate, issuedate, billpool) VALUES
    (1001, 'R1001', 'D1001', 'receivebill', 2, 1, 1, 100000, 100000, 'endorsed', '2026-11-05', '2026-11-01', NULL),
    (1002, 'R1002', 'D1002', 'receivebill', 3, 2, 1, 5000, 5000, 'pledged', '2026-11-10', '2026-11-08', NULL),
    (1003, 'R1003', 'D1003', 'receivebill', 2, 1, 1, 20000, 20000, 'registered', '2026-12-03', '2026-12-01', 1),
    (1004, 'R1004', 'D1004', 'receivebill', 3, 1, 2, 8000, 8000, 'endorsed', '2026-12-04', '2026-12-02', NULL);
INSERT INTO cdm_drafttradebill (id, billno, tradetype, rptype, company, currency, drafttype, amount, bizdate, bizfinishdate,
    modifytime, beendorsor, beendorsortext, payeetypetext) VALUES
    (2001, 'T2001', 'endorse', 'receivebill', 2, 1, 1, 100000, '2026-12-05', '2026-12-05', '2026-12-05 10:00:00', 501, 'Supplier In', 'bd_supplier'),
    (2002, 'T2002', 'pledge', 'receivebill', 3, 2, 1, 5000, '2026-12-06', '2026-12-06', '2026-12-06 10:00:00', NULL, NULL, NULL),
    (2003, 'T2003', 'endorse', 'receivebill', 3, 1, 2, 8000, '2026-12-07', '2026-12-07', '2026-12-07 10:00:00', 502, 'Supplier Out', 'bd_supplier');
INSERT INTO cdm_drafttradebill_entrys (id, parentid, draftbill, billamt) VALUES (1, 2001, 1001, 100000), (2, 2002, 1002, 5000), (3, 2003, 1004, 8000);
INSERT INTO cfm_feebill (id, appsource, payamt) VALUES (1, 'cdm', 50);
INSERT INTO cfm_feebill_entry (id, parentid, srcbillid) VALUES (1, 1, 2001);
INSERT INTO cdm_billpoolbiz (id, businesstype, billpool, company, currency, bizdate, amount) VALUES (5001, 'join', 1, 2, 1, '2026-12-04', 20000);
INSERT INTO cdm_billpoolbiz_entryentity (id, parentid, e_draftbill, e_billamt) VALUES (1, 5001, 1003, 20000);

-- Payable bills
INSERT INTO cdm_payablebill (id, billno, rptype, company, currency, draftbilltype, amount, draftbillstatus, bizdate, issuedate, paybilltype) VALUES
    (1101, 'P1101', 'paybill', 2, 1, 1, 30000, 'registered', '2026-10-10', '2026-10-10', 'credit'),
    (1102, 'P1102', 'paybill', 2, 1, 1, 40000, 'registered', '2026-12-02', '2026-12-02', 'credit'),
    (1103, 'P1103', 'paybill', 2, 1, 1, 25000, 'payoffed', '2026-11-01', '2026-11-01', 'credit');
INSERT INTO cdm_drafttradebill (id, billno, tradetype, rptype, company, currency, drafttype, amount, bizdate, bizfinishdate, modifytime) VALUES
    (2101, 'T2101', 'payoff', 'paybill', 2, 1, 1, 25000, '2026-12-08', '2026-12-08', '2026-12-08 10:00:00');
INSERT INTO cdm_drafttradebill_entrys (id, parentid, draftbill, billamt) VALUES (4, 2101, 1103, 25000);
INSERT INTO fbd_suretybill (id, surplusamount) VALUES (4001, 10000);
INSERT INTO fbd_suretybill_entry (id, parentid, debtbillid, debttype, suretyamount, suretysource) VALUES (1, 4001, 1101, 'cdm_payablebill', 10000, '');
