-- The card data the app ships (R.raw.data), in the shape DatabaseHelper.loadCardData copies from.
-- tools/make-data.sh builds src/main/res/raw/data from this file (and res/raw/model).
-- The cards are made up. Conventions the app's queries rely on:
--   names.color: bitmask W 1, U 2, B 4, R 8, G 16, colourless 32, land 64
--   names.type_code: 1 creature (power/toughness), 2 planeswalker (loyalty), 3 artifact,
--     4 enchantment, 5 instant, 6 sorcery, 7 land
--   names.alt: the other face's names._id, or 0; split cards are one name "A // B"
--   cards.rarity: M, R, U, C, L (basic land), S (special)
--   price_*_{1d,7d,30d,90d,365d}: change over that period

-- editions and names are copied with SELECT *: keep these columns in this order.
CREATE TABLE editions (_id INTEGER PRIMARY KEY, name TEXT, release_date DATETIME, tl_abb TEXT, mtgo_id TEXT);
CREATE TABLE names (_id INTEGER PRIMARY KEY, name TEXT, mana TEXT, cmana INTEGER, type TEXT, rules TEXT,
    rulings TEXT DEFAULT '', color INTEGER, type_code INTEGER, power INTEGER, toughness INTEGER, loyalty INTEGER,
    legal TEXT DEFAULT '', restricted TEXT DEFAULT '', alt INTEGER, reserved INTEGER);
CREATE TABLE cards (_id INTEGER PRIMARY KEY, name INTEGER NOT NULL, edition INTEGER NOT NULL, number TEXT,
    rarity TEXT, multiverseid INTEGER, foil INTEGER, promo INTEGER, digital INTEGER,
    price_mid REAL, price_foil REAL, tcg_productid TEXT DEFAULT '', scryfall_id TEXT DEFAULT '',
    disabled INTEGER DEFAULT 0, has_img INTEGER DEFAULT 1, price_timestamp INTEGER DEFAULT 0,
    face INTEGER DEFAULT 0, highres_img INTEGER DEFAULT 0,
    price_mid_1d REAL DEFAULT 0, price_foil_1d REAL DEFAULT 0, price_mid_7d REAL DEFAULT 0, price_foil_7d REAL DEFAULT 0,
    price_mid_30d REAL DEFAULT 0, price_foil_30d REAL DEFAULT 0, price_mid_90d REAL DEFAULT 0, price_foil_90d REAL DEFAULT 0,
    price_mid_365d REAL DEFAULT 0, price_foil_365d REAL DEFAULT 0, artist TEXT DEFAULT '');
-- old card ids of data before 3.48, mapped to the current ones
CREATE TABLE map (old_id INTEGER PRIMARY KEY, new_id INTEGER);

INSERT INTO editions VALUES
(1, 'Core Sample', '2019-07-12', 'CSA', 'CSA'),
(2, 'Tidal Reaches', '2020-09-25', 'TDR', 'TDR'),
(3, 'Promo Vault', '2021-06-04', 'PRV', '');

-- _id, name, mana, cmana, type, rules, rulings, color, type_code, power, toughness, loyalty, legal, restricted, alt, reserved
INSERT INTO names VALUES
(1, 'Dawnguard Sentry', '{1}{W}', 2, 'Creature — Human Soldier', 'Vigilance', '', 1, 1, 2, 2, 0, 'Standard,Modern,Legacy,Vintage,Commander', '', 0, 0),
(2, 'Radiant Archon', '{3}{W}{W}', 5, 'Creature — Archon', 'Flying. When Radiant Archon enters, you gain 4 life.', 'The life is gained even if the Archon leaves at once.', 1, 1, 4, 4, 0, 'Standard,Modern,Legacy,Vintage,Commander', '', 0, 0),
(3, 'Tidecaller Adept', '{1}{U}', 2, 'Creature — Merfolk Wizard', '{T}: Tap target creature.', '', 2, 1, 1, 3, 0, 'Standard,Modern,Legacy,Vintage,Commander', '', 0, 0),
(4, 'Mind Spiral', '{2}{U}', 3, 'Instant', 'Draw two cards.', '', 2, 5, 0, 0, 0, 'Standard,Modern,Legacy,Commander', 'Vintage', 0, 0),
(5, 'Gravecrawl Ghoul', '{2}{B}', 3, 'Creature — Zombie', 'Gravecrawl Ghoul can''t block.', '', 4, 1, 3, 2, 0, 'Standard,Modern,Legacy,Vintage,Commander', '', 0, 0),
(6, 'Soul Harvest', '{1}{B}{B}', 3, 'Sorcery', 'Destroy target creature. You lose 2 life.', '', 4, 6, 0, 0, 0, 'Modern,Legacy,Vintage,Commander', '', 0, 0),
(7, 'Emberlash Goblin', '{R}', 1, 'Creature — Goblin', 'Haste', '', 8, 1, 1, 1, 0, 'Standard,Modern,Legacy,Vintage,Commander', '', 0, 0),
(8, 'Searing Bolt', '{R}', 1, 'Instant', 'Searing Bolt deals 3 damage to any target.', '', 8, 5, 0, 0, 0, 'Modern,Legacy,Vintage,Commander', '', 0, 0),
(9, 'Thornback Boar', '{2}{G}', 3, 'Creature — Boar', 'Trample', '', 16, 1, 3, 3, 0, 'Standard,Modern,Legacy,Vintage,Commander', '', 0, 0),
(10, 'Wildgrowth Ritual', '{G}', 1, 'Sorcery', 'Search your library for a basic land card and put it onto the battlefield tapped.', '', 16, 6, 0, 0, 0, 'Standard,Modern,Legacy,Vintage,Commander', '', 0, 0),
(11, 'Ironclad Golem', '{4}', 4, 'Artifact Creature — Golem', 'Ironclad Golem can''t attack alone.', '', 32, 1, 3, 5, 0, 'Standard,Modern,Legacy,Vintage,Commander', '', 0, 0),
(12, 'Skyforge Compass', '{2}', 2, 'Artifact', '{T}: Add one mana of any color.', '', 32, 3, 0, 0, 0, 'Legacy,Vintage,Commander', '', 0, 1),
(13, 'Verdant Aura', '{1}{G}{W}', 3, 'Enchantment — Aura', 'Enchant creature. Enchanted creature gets +2/+2.', '', 17, 4, 0, 0, 0, 'Standard,Modern,Legacy,Vintage,Commander', '', 0, 0),
(14, 'Ilsa, Windcaller', '{2}{W}{U}', 4, 'Legendary Planeswalker — Ilsa', '+1: Draw a card. −3: Return target creature to its owner''s hand.', '', 3, 2, 0, 0, 4, 'Standard,Modern,Legacy,Vintage,Commander', '', 0, 0),
(15, 'Plains', '', 0, 'Basic Land — Plains', '({T}: Add {W}.)', '', 64, 7, 0, 0, 0, 'Standard,Modern,Legacy,Vintage,Commander', '', 0, 0),
(16, 'Island', '', 0, 'Basic Land — Island', '({T}: Add {U}.)', '', 64, 7, 0, 0, 0, 'Standard,Modern,Legacy,Vintage,Commander', '', 0, 0),
(17, 'Mountain', '', 0, 'Basic Land — Mountain', '({T}: Add {R}.)', '', 64, 7, 0, 0, 0, 'Standard,Modern,Legacy,Vintage,Commander', '', 0, 0),
(18, 'Prismatic Grove', '', 0, 'Land', '{T}: Add {C}. {1}, {T}: Add one mana of any color.', '', 64, 7, 0, 0, 0, 'Modern,Legacy,Vintage,Commander', '', 0, 0),
(19, 'Blaze // Rime', '{1}{R} // {1}{U}', 4, 'Instant // Instant', 'Blaze deals 2 damage to any target. // Tap target creature. Draw a card.', '', 10, 5, 0, 0, 0, 'Modern,Legacy,Vintage,Commander', '', 0, 0),
(20, 'Moonlit Wanderer', '{1}{G}', 2, 'Creature — Human Werewolf', 'At the beginning of each upkeep, if no spells were cast last turn, transform Moonlit Wanderer.', '', 16, 1, 2, 2, 0, 'Standard,Modern,Legacy,Vintage,Commander', '', 21, 0),
(21, 'Howling Packlord', '', 2, 'Creature — Werewolf', 'Trample. At the beginning of each upkeep, if a player cast two or more spells last turn, transform Howling Packlord.', '', 16, 1, 4, 4, 0, 'Standard,Modern,Legacy,Vintage,Commander', '', 20, 0),
(22, 'Deepwater Leviathan', '{5}{U}{U}', 7, 'Creature — Leviathan', 'Deepwater Leviathan can''t be blocked.', '', 2, 1, 7, 7, 0, 'Standard,Modern,Legacy,Vintage,Commander', '', 0, 0),
(23, 'Swamp', '', 0, 'Basic Land — Swamp', '({T}: Add {B}.)', '', 64, 7, 0, 0, 0, 'Standard,Modern,Legacy,Vintage,Commander', '', 0, 0),
(24, 'Forest', '', 0, 'Basic Land — Forest', '({T}: Add {G}.)', '', 64, 7, 0, 0, 0, 'Standard,Modern,Legacy,Vintage,Commander', '', 0, 0),
(25, 'Sunken Reliquary', '', 0, 'Land', 'Sunken Reliquary enters tapped. {T}: Add {U} or {B}.', '', 64, 7, 0, 0, 0, 'Standard,Modern,Legacy,Vintage,Commander', '', 0, 0);

-- _id, name, edition, number, rarity, multiverseid, foil, promo, digital, price_mid, price_foil, tcg_productid, scryfall_id,
-- price_mid_1d, price_foil_1d, price_mid_7d, price_foil_7d, price_mid_30d, price_foil_30d, price_mid_90d, price_foil_90d,
-- price_mid_365d, price_foil_365d, artist
INSERT INTO cards (_id, name, edition, number, rarity, multiverseid, foil, promo, digital, price_mid, price_foil, tcg_productid, scryfall_id,
    price_mid_1d, price_foil_1d, price_mid_7d, price_foil_7d, price_mid_30d, price_foil_30d, price_mid_90d, price_foil_90d,
    price_mid_365d, price_foil_365d, artist) VALUES
(1, 1, 1, '1', 'C', 900001, 0, 0, 0, 0.10, 0.45, '100001', '0c0a0001-0000-4000-8000-000000000001', 0, 0, 0.01, 0.02, -0.02, 0.05, 0.03, 0.10, -0.05, 0.15, 'Ana Brightwell'),
(2, 2, 1, '2', 'M', 900002, 0, 0, 0, 12.50, 24.00, '100002', '0c0a0001-0000-4000-8000-000000000002', 0.20, 0.50, 0.80, 1.20, 2.50, 3.00, -1.50, 4.00, 5.00, 9.00, 'Corin Vale'),
(3, 3, 1, '3', 'U', 900003, 0, 0, 0, 0.35, 1.10, '100003', '0c0a0001-0000-4000-8000-000000000003', 0, 0, 0.02, 0.05, 0.05, 0.10, -0.10, -0.20, 0.15, 0.40, 'Ines Morrow'),
(4, 4, 1, '4', 'C', 900004, 0, 0, 0, 0.25, 0.90, '100004', '0c0a0001-0000-4000-8000-000000000004', 0, 0, 0, 0.01, 0.03, 0.08, 0.05, 0.10, 0.10, 0.30, 'Ines Morrow'),
(5, 5, 1, '5', 'C', 900005, 0, 0, 0, 0.08, 0.30, '100005', '0c0a0001-0000-4000-8000-000000000005', 0, 0, 0, 0, -0.01, 0.02, -0.02, 0.04, -0.04, 0.08, 'Tomas Reed'),
(6, 6, 1, '6', 'R', 900006, 0, 0, 0, 3.75, 8.20, '100006', '0c0a0001-0000-4000-8000-000000000006', 0.05, 0.10, 0.25, 0.40, 0.60, 1.00, 1.10, 2.00, 1.75, 3.20, 'Tomas Reed'),
(7, 7, 1, '7', 'C', 900007, 0, 0, 0, 0.15, 0.60, '100007', '0c0a0001-0000-4000-8000-000000000007', 0, 0, 0.01, 0.02, 0.02, 0.05, 0.04, 0.10, 0.05, 0.20, 'Lio Ferran'),
(8, 8, 1, '8', 'C', 900008, 0, 0, 0, 1.20, 4.50, '100008', '0c0a0001-0000-4000-8000-000000000008', 0.02, 0.05, 0.10, 0.20, 0.20, 0.50, 0.30, 0.80, 0.40, 1.50, 'Lio Ferran'),
(9, 9, 1, '9', 'C', 900009, 0, 0, 0, 0.05, 0.25, '100009', '0c0a0001-0000-4000-8000-000000000009', 0, 0, 0, 0, 0, 0.01, -0.01, 0.02, -0.02, 0.05, 'Maren Holt'),
(10, 10, 1, '10', 'U', 900010, 0, 0, 0, 0.90, 2.40, '100010', '0c0a0001-0000-4000-8000-000000000010', 0.01, 0.02, 0.05, 0.10, 0.10, 0.30, 0.20, 0.50, 0.35, 0.90, 'Maren Holt'),
(11, 11, 1, '11', 'U', 900011, 0, 0, 0, 0.40, 1.30, '100011', '0c0a0001-0000-4000-8000-000000000011', 0, 0, 0.01, 0.03, 0.02, 0.05, 0.05, 0.15, 0.10, 0.30, 'Oskar Lind'),
(12, 12, 1, '12', 'R', 900012, 0, 0, 0, 45.00, 120.00, '100012', '0c0a0001-0000-4000-8000-000000000012', 0.50, 2.00, 2.00, 5.00, 5.00, 12.00, 9.00, 20.00, 15.00, 40.00, 'Oskar Lind'),
(13, 13, 1, '13', 'U', 900013, 0, 0, 0, 0.30, 1.00, '100013', '0c0a0001-0000-4000-8000-000000000013', 0, 0, 0.01, 0.02, 0.02, 0.05, 0.05, 0.10, 0.10, 0.25, 'Ana Brightwell'),
(14, 14, 1, '14', 'M', 900014, 0, 0, 0, 18.00, 35.00, '100014', '0c0a0001-0000-4000-8000-000000000014', -0.30, -0.50, -1.00, -2.00, -2.50, -4.00, 3.00, 5.00, 6.00, 10.00, 'Corin Vale'),
(15, 15, 1, '15', 'L', 900015, 0, 0, 0, 0.05, 0.20, '100015', '0c0a0001-0000-4000-8000-000000000015', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 'Pia Sunder'),
(16, 16, 1, '16', 'L', 900016, 0, 0, 0, 0.05, 0.20, '100016', '0c0a0001-0000-4000-8000-000000000016', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 'Pia Sunder'),
(17, 17, 1, '17', 'L', 900017, 0, 0, 0, 0.05, 0.20, '100017', '0c0a0001-0000-4000-8000-000000000017', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 'Pia Sunder'),
(18, 18, 1, '18', 'R', 900018, 0, 0, 0, 6.40, 15.00, '100018', '0c0a0001-0000-4000-8000-000000000018', 0.10, 0.20, 0.30, 0.60, 0.80, 1.50, 1.20, 2.50, 2.00, 4.00, 'Maren Holt'),
(19, 3, 2, '21', 'C', 900019, 0, 0, 0, 0.15, 0.50, '100019', '0c0a0001-0000-4000-8000-000000000019', 0, 0, 0, 0.01, 0.01, 0.02, 0.02, 0.05, 0.05, 0.10, 'Ines Morrow'),
(20, 8, 2, '22', 'U', 900020, 0, 0, 0, 0.95, 3.10, '100020', '0c0a0001-0000-4000-8000-000000000020', 0.01, 0.03, 0.05, 0.10, 0.10, 0.25, 0.20, 0.40, 0.30, 0.90, 'Lio Ferran'),
(21, 19, 2, '23', 'U', 900021, 0, 0, 0, 0.60, 2.00, '100021', '0c0a0001-0000-4000-8000-000000000021', 0, 0, 0.02, 0.05, 0.05, 0.10, 0.10, 0.20, 0.15, 0.40, 'Tomas Reed'),
(22, 20, 2, '24a', 'R', 900022, 0, 0, 0, 2.80, 6.50, '100022', '0c0a0001-0000-4000-8000-000000000022', 0.05, 0.10, 0.15, 0.30, 0.40, 0.80, 0.60, 1.20, 1.00, 2.00, 'Oskar Lind'),
(23, 21, 2, '24b', 'R', 900023, 0, 0, 0, 2.80, 6.50, '100022', '0c0a0001-0000-4000-8000-000000000022', 0.05, 0.10, 0.15, 0.30, 0.40, 0.80, 0.60, 1.20, 1.00, 2.00, 'Oskar Lind'),
(24, 22, 2, '25', 'M', 900024, 0, 0, 0, 9.90, 19.50, '100024', '0c0a0001-0000-4000-8000-000000000024', -0.10, -0.20, 0.40, 0.90, 1.10, 2.00, 2.00, 3.50, -3.00, -5.00, 'Corin Vale'),
(25, 23, 2, '26', 'L', 900025, 0, 0, 0, 0.05, 0.20, '100025', '0c0a0001-0000-4000-8000-000000000025', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 'Pia Sunder'),
(26, 24, 2, '27', 'L', 900026, 0, 0, 0, 0.05, 0.20, '100026', '0c0a0001-0000-4000-8000-000000000026', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 'Pia Sunder'),
(27, 25, 2, '28', 'U', 900027, 0, 0, 0, 0.70, 1.90, '100027', '0c0a0001-0000-4000-8000-000000000027', 0.01, 0.02, 0.03, 0.06, 0.08, 0.15, 0.12, 0.30, 0.20, 0.50, 'Ana Brightwell'),
(28, 2, 3, '1', 'S', 900028, 1, 1, 0, 0, 38.00, '100028', '0c0a0001-0000-4000-8000-000000000028', 0, 0.80, 0, 2.00, 0, 4.50, 0, 6.00, 0, 12.00, 'Corin Vale'),
(29, 8, 3, '2', 'S', 900029, 1, 1, 0, 0, 7.25, '100029', '0c0a0001-0000-4000-8000-000000000029', 0, 0.10, 0, 0.30, 0, 0.70, 0, 1.00, 0, 2.50, 'Lio Ferran'),
(30, 14, 3, '3', 'S', 900030, 1, 1, 0, 0, 52.00, '100030', '0c0a0001-0000-4000-8000-000000000030', 0, -1.00, 0, -3.00, 0, -5.00, 0, 6.00, 0, 14.00, 'Corin Vale');

INSERT INTO map VALUES (1001, 1), (1002, 2), (1008, 8), (1012, 12);
-- the back face of the two-faced card
UPDATE cards SET face = 1 WHERE _id = 23;
